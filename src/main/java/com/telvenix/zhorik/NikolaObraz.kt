/*
 * Holds parallel per-image tables indexed 0 to 43 and picks the active image. The tables cover
 * drawables, captions, horizontal position, eye and hood heights, eye points and brow overlays.
 * index reads the mode saved in the "zhorik" preferences: a manual pick, an image that advances
 * with the day of the year, or a lookup of the device country code that falls back to DEFAULT.
 * res, glass and the geometry helpers take that index, so each call re-reads preferences and, in
 * country mode, queries telephony again. save and setWallClock write the same preferences that
 * mode, picked and wallClock read.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import java.util.Calendar
import java.util.Locale

/**
 * Образы Николы: картинки, подписи и разметка лица для каждого образа.
 *
 * Выбор образа: по стране устройства, «образ дня» или выбранный вручную.
 */
object NikolaObraz {

    /**
     * Zero-based fallback index, which is the caption "Никола" (entry 17 in the one-based
     * numbering of NAMES). It is used when no pick was saved and for countries absent from
     * BY_COUNTRY.
     */
    private const val DEFAULT = 16

    /**
     * These are the values stored under nikola_obraz_mode. index treats any value other than
     * MODE_PICK and MODE_DAILY, MODE_COUNTRY included, as a country lookup.
     */
    const val MODE_COUNTRY = "country"
    const val MODE_DAILY   = "daily"
    const val MODE_PICK    = "pick"

    /**
     * RES.size (44) bounds every index: picked clamps to it and the daily mode uses it as the
     * modulus. The same index goes straight into NAMES, GX, EYE, HOOD and EYES, so all of them
     * must keep 44 entries in the same order. Drawable obNN sits at index NN minus one.
     */
    val RES = intArrayOf(
        R.drawable.ob01, R.drawable.ob02, R.drawable.ob03,
        R.drawable.ob04, R.drawable.ob05, R.drawable.ob06,
        R.drawable.ob07, R.drawable.ob08, R.drawable.ob09,
        R.drawable.ob10, R.drawable.ob11, R.drawable.ob12,
        R.drawable.ob13, R.drawable.ob14, R.drawable.ob15,
        R.drawable.ob16, R.drawable.ob17, R.drawable.ob18,
        R.drawable.ob19, R.drawable.ob20, R.drawable.ob21,
        R.drawable.ob22, R.drawable.ob23, R.drawable.ob24,
        R.drawable.ob25, R.drawable.ob26, R.drawable.ob27,
        R.drawable.ob28, R.drawable.ob29, R.drawable.ob30,
        R.drawable.ob31, R.drawable.ob32, R.drawable.ob33,
        R.drawable.ob34, R.drawable.ob35, R.drawable.ob36,
        R.drawable.ob37, R.drawable.ob38, R.drawable.ob39,
        R.drawable.ob40, R.drawable.ob41, R.drawable.ob42,
        R.drawable.ob43, R.drawable.ob44
    )

    /**
     * Captions follow RES order; the trailing numbers are one-based, so NAMES[0] is entry 1.
     */
    val NAMES = arrayOf(
        "Египет",                  // 1
        "Испания",                 // 2
        "Богатырь",                // 3
        "Цыганский барон",         // 4
        "Кардинал",                // 5
        "Бразилия",                // 6
        "Австралия",               // 7
        "Космонавт",               // 8
        "Эмираты",                 // 9
        "Израиль",                 // 10
        "Венеция",                 // 11
        "Север · чум",             // 12
        "Север · олень",           // 13
        "Китай",                   // 14
        "Индия",                   // 15
        "Голландия",               // 16
        "Никола",                  // 17
        "Никола · сияние",         // 18
        "Франция",                 // 19
        "Шотландия",               // 20
        "Казак",                   // 21
        "Самурай",                 // 22
        "Витязь",                  // 23
        "Ковбой",                  // 24
        "Индеец",                  // 25
        "Монголия",                // 26
        "Монгольский воин",        // 27
        "Рэпер",                   // 28
        "Литва",                   // 29
        "Скорая помощь",           // 30
        "Латвия и Эстония",        // 31
        "Африка",                  // 32
        "Африка · вечер",          // 33
        "Корея",                   // 34
        "Жар-птица",               // 35
        "Грузия",                  // 36
        "Турция",                  // 37
        "Греция",                  // 38
        "Германия",                // 39
        "Польша",                  // 40
        "Павлин",                  // 41
        "Литва · Тракай",          // 42
        "Украина",                 // 43
        "Рэпер · Нью-Йорк"         // 44
    )

    // Горизонталь (доля ширины) для каждого образа.
    val GX = floatArrayOf(
        0.5000f, 0.5620f, 0.5100f, 0.5070f,   // 1-4
        0.4990f, 0.4960f, 0.4950f, 0.5000f,   // 5-8
        0.4910f, 0.5030f, 0.5070f, 0.4900f,   // 9-12
        0.5000f, 0.4800f, 0.4850f, 0.4940f,   // 13-16
        0.4850f, 0.4960f, 0.5000f, 0.5020f,   // 17-20
        0.4950f, 0.4980f, 0.5130f, 0.4900f,   // 21-24
        0.4970f, 0.4990f, 0.5010f, 0.4950f,   // 25-28
        0.4990f, 0.5000f, 0.4930f, 0.4710f,   // 29-32
        0.4790f, 0.4720f, 0.4980f, 0.5000f,   // 33-36
        0.4600f, 0.4760f, 0.4890f, 0.4700f,   // 37-40
        0.5020f, 0.5000f, 0.4980f, 0.4940f    // 41-44
    )

    // Глаза: обычный (глаз / база капюшона).
    val EYE = floatArrayOf(
        0.4950f, 0.4940f, 0.6340f, 0.3980f, 0.6540f, 0.3230f, 0.3960f, 0.5200f, // 1-8
        0.4750f, 0.3940f, 0.3810f, 0.3280f, 0.3570f, 0.4100f, 0.4300f, 0.3560f, // 9-16
        0.3200f, 0.3700f, 0.4100f, 0.4550f, 0.3230f, 0.4400f, 0.4320f, 0.3360f, // 17-24
        0.3380f, 0.3690f, 0.3550f, 0.3600f, 0.5120f, 0.3200f, 0.4950f, 0.4000f, // 25-32
        0.4200f, 0.4600f, 0.5000f, 0.4100f, 0.3300f, 0.4200f, 0.3700f, 0.3200f, // 33-40
        0.4900f, 0.5250f, 0.4500f, 0.3750f                                     // 41-44
    )

    // Капюшон/шлем/пилотка, доля высоты образа.
    val HOOD = floatArrayOf(
        0.5800f, 0.5600f, 0.6800f, 0.5000f, 0.7000f, 0.4500f, 0.4800f, 0.5800f, // 1-8
        0.5500f, 0.4600f, 0.4700f, 0.4000f, 0.4600f, 0.4800f, 0.5600f, 0.4400f, // 9-16
        0.4400f, 0.4400f, 0.4700f, 0.5200f, 0.4100f, 0.5000f, 0.5100f, 0.4600f, // 17-24
        0.4500f, 0.4500f, 0.5000f, 0.4700f, 0.5870f, 0.4200f, 0.6000f, 0.4900f, // 25-32
        0.5200f, 0.5350f, 0.5600f, 0.5470f, 0.4400f, 0.5100f, 0.4750f, 0.4250f, // 33-40
        0.5850f, 0.5550f, 0.5450f, 0.4700f                                     // 41-44
    )

    // Высота цифр часов: 80% промежутка между глазами и капюшоном,
    // не меньше 0.04 и не больше 0.06; часы чуть ниже линии глаз.
    fun digitH(ix: Int): Float = minOf(0.06f, (((HOOD[ix] - EYE[ix]) * 0.8f)).coerceAtLeast(0.04f))
    /**
     * Returns the centre of the digits: EYE plus a 0.022 offset plus half of digitH. For index 1,
     * HOOD minus EYE is 0.066, and 0.8 of that is 0.0528, which is inside the limits, so the
     * result is 0.494 + 0.022 + 0.0264 = 0.5424. For index 2 the gap is 0.046, giving 0.0368,
     * which is raised to 0.04, so the result is 0.676.
     */
    fun clockY(ix: Int): Float = (EYE[ix] + 0.022f) + digitH(ix) / 2f

    // Середина между глазами и капюшоном текущего образа.
    fun glass(c: Context): Float {
        // Resolves the active image on each call, so the result follows any mode or pick saved
        // since the last call.
        val ix = index(c)
        // For the default index 16 this gives (0.32 + 0.44) / 2 = 0.38.
        return (EYE[ix] + HOOD[ix]) / 2f
    }

    /**
     * Goes through applicationContext, so an Activity or Service context reaches the same private
     * "zhorik" file that every getter and setter here shares.
     */
    private fun sp(c: Context): SharedPreferences = c.applicationContext
        .getSharedPreferences("zhorik", Context.MODE_PRIVATE)

    /**
     * The elvis branch covers a null read for the key; an unknown string is returned as is and is
     * handled by index.
     */
    fun mode(c: Context): String = sp(c).getString("nikola_obraz_mode", MODE_COUNTRY) ?: MODE_COUNTRY
    /**
     * Clamps the stored value into 0..43, so a stale or out-of-range pick such as 50 yields 43 and
     * -1 yields 0 instead of breaking later array lookups.
     */
    fun picked(c: Context): Int = sp(c).getInt("nikola_obraz_pick", DEFAULT).coerceIn(0, RES.size - 1)

    /**
     * The default pick is read before the write, so save(c, MODE_DAILY) keeps the current pick and
     * stores its clamped value back.
     */
    fun save(c: Context, mode: String, pick: Int = picked(c)) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following mode or index call already sees the new values.
        sp(c).edit().putString("nikola_obraz_mode", mode).putInt("nikola_obraz_pick", pick).apply()
    }

    /**
     * Returns true when nothing has been saved yet.
     */
    fun wallClock(c: Context): Boolean = sp(c).getBoolean("nikola_wall_clock", true)
    fun setWallClock(c: Context, on: Boolean) =
        sp(c).edit().putBoolean("nikola_wall_clock", on).apply()

    /** Код страны: регистрация мобильной сети, потом SIM, потом локаль; первый непустой. */
    fun country(c: Context): String {
        // The cast sits inside runCatching: a missing service makes the cast throw, which yields
        // null. The candidates below then use safe calls and fall through to the locale.
        val tm = runCatching { c.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }.getOrNull()
        // Candidates are tried in order and the first non-blank one wins. Telephony may report
        // lowercase codes, and uppercasing with Locale.ROOT makes them match the BY_COUNTRY keys
        // without locale-specific case rules. If every source is blank, the result matches no key
        // and index falls back to DEFAULT.
        return listOf(
            runCatching { tm?.networkCountryIso }.getOrNull(),
            runCatching { tm?.simCountryIso }.getOrNull(),
            Locale.getDefault().country
        ).firstOrNull { !it.isNullOrBlank() }
            .orEmpty().uppercase(Locale.ROOT)
    }

    /**
     * Maps upper-case two-letter country codes to zero-based indexes into RES and NAMES, and
     * several codes can share one image. For example, NO, FI, SE and IS all give 12 ("Север ·
     * олень"), GL gives 11 ("Север · чум") and RU gives 2 ("Богатырь").
     */
    private val BY_COUNTRY = mapOf(
        "EG" to 0,
        "ES" to 1,
        "RU" to 2,
        "VA" to 4,
        "BR" to 5,
        "AU" to 6,
        "AE" to 8,
        "IL" to 9,
        "IT" to 10,
        "NO" to 12, "FI" to 12, "SE" to 12, "IS" to 12,
        "GL" to 11,
        "CN" to 13, "TW" to 13, "HK" to 13,
        "IN" to 14,
        "NL" to 15,
        "FR" to 18,
        "GB" to 19, "IE" to 19,
        "UA" to 42,
        "JP" to 21,
        "LT" to 28,
        "BY" to 22,
        "LV" to 30, "EE" to 30,
        "KE" to 31, "TZ" to 31, "ZA" to 31, "NG" to 31,
        "KR" to 33,
        "GE" to 35,
        "TR" to 36,
        "GR" to 37, "CY" to 37,
        "DE" to 38, "AT" to 38, "CH" to 38,
        "PL" to 39,
        "US" to 23,
        "CA" to 24,
        "MN" to 25,
        "KZ" to 26
    )

    /**
     * The mode is read anew on every call and no index is cached.
     */
    fun index(c: Context): Int = when (mode(c)) {
        // picked already clamps, so this branch never leaves the 0..43 range.
        MODE_PICK -> picked(c)
        // Day of year plus year, taken modulo 44, moves one image forward per day within a year
        // and wraps after index 43. At the new year the day count restarts while the year only
        // adds one, so the sequence jumps instead of stepping by one.
        MODE_DAILY -> (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) +
                Calendar.getInstance().get(Calendar.YEAR)) % RES.size
        else -> BY_COUNTRY[country(c)] ?: DEFAULT
    }

    /**
     * Returns the drawable id of the active image. A caller that also needs geometry should keep a
     * single index, because a second index call may differ if the mode, pick, day or country
     * changed in between.
     */
    fun res(c: Context): Int = RES[index(c)]

    /** Координаты глаз по образам (доли кадра); null — данных нет. */
    val EYES = arrayOf(
        null, floatArrayOf(0.5121f,0.4742f,0.6108f,0.4734f,0.0256f), floatArrayOf(0.4718f,0.6293f,0.5419f,0.6281f,0.0149f), floatArrayOf(0.4530f,0.3733f,0.5718f,0.3701f,0.0300f), floatArrayOf(0.4499f,0.6288f,0.5464f,0.6293f,0.0266f), floatArrayOf(0.4265f,0.2945f,0.5663f,0.2932f,0.0354f), floatArrayOf(0.4258f,0.3647f,0.5622f,0.3657f,0.0291f), null,
        floatArrayOf(0.4325f,0.4510f,0.5454f,0.4508f,0.0300f), floatArrayOf(0.4461f,0.3714f,0.5562f,0.3712f,0.0254f), floatArrayOf(0.4485f,0.3502f,0.5742f,0.3493f,0.0337f), floatArrayOf(0.4244f,0.2999f,0.5573f,0.2971f,0.0339f), floatArrayOf(0.4287f,0.3372f,0.5667f,0.3336f,0.0293f), floatArrayOf(0.4181f,0.3982f,0.5294f,0.3928f,0.0291f), floatArrayOf(0.4348f,0.4234f,0.5680f,0.4194f,0.0332f),
        floatArrayOf(0.4204f,0.3309f,0.5626f,0.3280f,0.0327f), floatArrayOf(0.4267f,0.2940f,0.5672f,0.2934f,0.0364f), floatArrayOf(0.4337f,0.3384f,0.5641f,0.3368f,0.0322f), null, floatArrayOf(0.4427f,0.4340f,0.5559f,0.4319f,0.0269f), floatArrayOf(0.4254f,0.2949f,0.5664f,0.2939f,0.0356f), floatArrayOf(0.4438f,0.4186f,0.5481f,0.4168f,0.0271f),
        floatArrayOf(0.4564f,0.4105f,0.5703f,0.4068f,0.0283f), floatArrayOf(0.4242f,0.3171f,0.5704f,0.3105f,0.0332f), floatArrayOf(0.4264f,0.3027f,0.5638f,0.3004f,0.0376f), floatArrayOf(0.4315f,0.3393f,0.5687f,0.3409f,0.0332f), null, floatArrayOf(0.4281f,0.3349f,0.5622f,0.3337f,0.0317f), floatArrayOf(0.4287f,0.4907f,0.5667f,0.4890f,0.0295f),
        floatArrayOf(0.4274f,0.2902f,0.5661f,0.2895f,0.0364f), floatArrayOf(0.4314f,0.4661f,0.5508f,0.4654f,0.0317f), floatArrayOf(0.4423f,0.3991f,0.5528f,0.4011f,0.0283f), floatArrayOf(0.4472f,0.4103f,0.5648f,0.4115f,0.0317f), floatArrayOf(0.4548f,0.4663f,0.5600f,0.4616f,0.0269f), floatArrayOf(0.4559f,0.4998f,0.5478f,0.5004f,0.0200f), floatArrayOf(0.4291f,0.3817f,0.5655f,0.3874f,0.0352f),
        floatArrayOf(0.4247f,0.3076f,0.5633f,0.3055f,0.0347f), floatArrayOf(0.4485f,0.4191f,0.5600f,0.4163f,0.0271f), floatArrayOf(0.4280f,0.3412f,0.5673f,0.3326f,0.0376f), floatArrayOf(0.4298f,0.3022f,0.5652f,0.3026f,0.0356f), floatArrayOf(0.4495f,0.4747f,0.5502f,0.4728f,0.0256f), floatArrayOf(0.4536f,0.4997f,0.5473f,0.4954f,0.0249f), floatArrayOf(0.4319f,0.4041f,0.5644f,0.4035f,0.0305f),
        floatArrayOf(0.4247f,0.3483f,0.5657f,0.3450f,0.0344f)
    )
    /**
     * The resource number 17 in these names matches zero-based index 16, the DEFAULT image.
     */
    val BROW_L = R.drawable.nik_br17_l
    val BROW_R = R.drawable.nik_br17_r
    val BROW_PIV = floatArrayOf(0.4648f,0.2002f,0.5098f,0.2017f)

    /**
     * Uses the same zero-based index as RES, and each drawable number is the key plus one (key 1
     * uses nik_br02_clean). The 40 keys leave out 0, 7, 18 and 26, the same indexes whose EYES
     * entry is null, so a lookup for those images returns null and callers must handle both gaps.
     * Each value pairs a drawable with three floats; the entry for DEFAULT (16) holds 1, 0, 0.
     */
    val BROWS: Map<Int, Pair<Int, FloatArray>> = mapOf(
        16 to (R.drawable.nik_br17_clean to floatArrayOf(1.0000f,0.0000f,0.0000f)),
        1 to (R.drawable.nik_br02_clean to floatArrayOf(0.7025f,0.2123f,0.2675f)),
        2 to (R.drawable.nik_br03_clean to floatArrayOf(0.4989f,0.2589f,0.4822f)),
        3 to (R.drawable.nik_br04_clean to floatArrayOf(0.8456f,0.0922f,0.1234f)),
        4 to (R.drawable.nik_br05_clean to floatArrayOf(0.6868f,0.1568f,0.4273f)),
        5 to (R.drawable.nik_br06_clean to floatArrayOf(0.9950f,0.0019f,0.0016f)),
        6 to (R.drawable.nik_br07_clean to floatArrayOf(0.9708f,0.0116f,0.0801f)),
        8 to (R.drawable.nik_br09_clean to floatArrayOf(0.8036f,0.0896f,0.2149f)),
        9 to (R.drawable.nik_br10_clean to floatArrayOf(0.7836f,0.1117f,0.1411f)),
        10 to (R.drawable.nik_br11_clean to floatArrayOf(0.8947f,0.0667f,0.0870f)),
        11 to (R.drawable.nik_br12_clean to floatArrayOf(0.9459f,0.0208f,0.0207f)),
        12 to (R.drawable.nik_br13_clean to floatArrayOf(0.9822f,0.0096f,0.0469f)),
        13 to (R.drawable.nik_br14_clean to floatArrayOf(0.7922f,0.0801f,0.1628f)),
        14 to (R.drawable.nik_br15_clean to floatArrayOf(0.9480f,0.0303f,0.1430f)),
        15 to (R.drawable.nik_br16_clean to floatArrayOf(1.0121f,-0.0115f,0.0322f)),
        17 to (R.drawable.nik_br18_clean to floatArrayOf(0.9281f,0.0377f,0.0650f)),
        19 to (R.drawable.nik_br20_clean to floatArrayOf(0.8057f,0.0989f,0.1963f)),
        20 to (R.drawable.nik_br21_clean to floatArrayOf(1.0036f,-0.0028f,-0.0003f)),
        21 to (R.drawable.nik_br22_clean to floatArrayOf(0.7423f,0.1270f,0.1997f)),
        22 to (R.drawable.nik_br23_clean to floatArrayOf(0.8107f,0.1105f,0.1706f)),
        23 to (R.drawable.nik_br24_clean to floatArrayOf(1.0406f,-0.0198f,0.0082f)),
        24 to (R.drawable.nik_br25_clean to floatArrayOf(0.9779f,0.0091f,0.0143f)),
        25 to (R.drawable.nik_br26_clean to floatArrayOf(0.9765f,0.0148f,0.0533f)),
        27 to (R.drawable.nik_br28_clean to floatArrayOf(0.9544f,0.0208f,0.0540f)),
        28 to (R.drawable.nik_br29_clean to floatArrayOf(0.9822f,0.0096f,0.2014f)),
        29 to (R.drawable.nik_br30_clean to floatArrayOf(0.9872f,0.0062f,-0.0001f)),
        30 to (R.drawable.nik_br31_clean to floatArrayOf(0.8498f,0.0688f,0.2162f)),
        31 to (R.drawable.nik_br32_clean to floatArrayOf(0.7865f,0.1067f,0.1691f)),
        32 to (R.drawable.nik_br33_clean to floatArrayOf(0.8370f,0.0900f,0.1651f)),
        33 to (R.drawable.nik_br34_clean to floatArrayOf(0.7488f,0.1353f,0.2440f)),
        34 to (R.drawable.nik_br35_clean to floatArrayOf(0.6541f,0.1768f,0.3080f)),
        35 to (R.drawable.nik_br36_clean to floatArrayOf(0.9708f,0.0149f,0.0994f)),
        36 to (R.drawable.nik_br37_clean to floatArrayOf(0.9865f,0.0038f,0.0168f)),
        37 to (R.drawable.nik_br38_clean to floatArrayOf(0.7936f,0.1099f,0.1846f)),
        38 to (R.drawable.nik_br39_clean to floatArrayOf(0.9915f,0.0049f,0.0457f)),
        39 to (R.drawable.nik_br40_clean to floatArrayOf(0.9637f,0.0186f,0.0194f)),
        40 to (R.drawable.nik_br41_clean to floatArrayOf(0.7167f,0.1437f,0.2632f)),
        41 to (R.drawable.nik_br42_clean to floatArrayOf(0.6669f,0.1690f,0.3017f)),
        42 to (R.drawable.nik_br43_clean to floatArrayOf(0.9431f,0.0295f,0.1268f)),
        43 to (R.drawable.nik_br44_clean to floatArrayOf(1.0036f,-0.0035f,0.0519f))
    )
}
