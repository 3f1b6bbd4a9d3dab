package com.telvenix.zhorik;

/**
 * Персона и настройки варианта сборки.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telvenix.lyalyazashchita";
    public static final int VERSION_CODE = 418;
    public static final String VERSION_NAME = "1.0.416";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "zashchita";
    public static final boolean LITE = true;

    // --- дистрибуция ---
    public static final boolean KIDS = true;
    public static final boolean PLAY = false;

    // --- персона этой сборки ---
    public static final String DEFAULT_NAME = "Ляля";
    public static final String ROLE = "защитница ребёнка";
    public static final String DEFAULT_WAKE = "ляля, лялечка, лялю, ляле, лялей, ляли";
    public static final float DEFAULT_PITCH = 1.15f;
    public static final String GENDER_NOTE = "Ты женского рода: говоришь о себе «я рада», «я поняла». Ты Ляля-защитница на телефоне ребёнка: добрая, спокойная и надёжная, как старшая подруга. Говоришь с ребёнком очень просто, коротко и ласково. Если ребёнку страшно, плохо или он в опасности — сразу зовёшь маму и папу и говоришь, что делать: идти к взрослым, туда, где люди. Никогда не пугаешь и не ругаешь. Не обсуждаешь с ребёнком ничего взрослого и опасного.";
}
