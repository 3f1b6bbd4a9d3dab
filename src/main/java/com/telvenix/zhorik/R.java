package com.telvenix.zhorik;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f060021;

        public static int bot_bg = 0x7f060022;

        public static int brand = 0x7f060023;

        public static int err_bg = 0x7f060041;

        public static int ink = 0x7f06004f;

        public static int muted = 0x7f06005c;

        public static int panel = 0x7f060060;
    }

    public static final class drawable {
        private drawable() {}

        public static int amice_care = 0x7f08004f;

        public static int amice_care_auto = 0x7f080050;

        public static int bubble_bot = 0x7f080059;

        public static int bubble_err = 0x7f08005a;

        public static int bubble_me = 0x7f08005b;

        public static int c_card = 0x7f08005c;

        public static int c_dozhd1 = 0x7f08005d;

        public static int c_dozhd2 = 0x7f08005e;

        public static int c_dozhd3 = 0x7f08005f;

        public static int c_dremlet = 0x7f080060;

        public static int c_frame = 0x7f080061;

        public static int c_groza = 0x7f080062;

        public static int c_morosi = 0x7f080063;

        public static int c_oblachno = 0x7f080064;

        public static int c_osnova = 0x7f080065;

        public static int c_osnova2 = 0x7f080066;

        public static int c_sneg1 = 0x7f080067;

        public static int c_sneg2 = 0x7f080068;

        public static int c_solnce = 0x7f080069;

        public static int c_tuman1 = 0x7f08006a;

        public static int c_tuman2 = 0x7f08006b;

        public static int c_veter = 0x7f08006c;

        public static int c_zhara = 0x7f08006d;

        public static int card = 0x7f08006e;

        public static int ch01 = 0x7f08006f;

        public static int ch02 = 0x7f080070;

        public static int ch03 = 0x7f080071;

        public static int ch04 = 0x7f080072;

        public static int ch05 = 0x7f080073;

        public static int ch06 = 0x7f080074;

        public static int ch07 = 0x7f080075;

        public static int ch08 = 0x7f080076;

        public static int ch09 = 0x7f080077;

        public static int ch10 = 0x7f080078;

        public static int ch11 = 0x7f080079;

        public static int ch12 = 0x7f08007a;

        public static int ch13 = 0x7f08007b;

        public static int ch14 = 0x7f08007c;

        public static int ch15 = 0x7f08007d;

        public static int face_lyalya = 0x7f0800e2;

        public static int face_nastavnik = 0x7f0800e3;

        public static int face_shurik = 0x7f0800e4;

        public static int field = 0x7f0800e5;

        public static int ic_launcher_fg = 0x7f0800ee;

        public static int ic_stat_mic = 0x7f0800ef;

        public static int icon_medicus = 0x7f0800f0;

        public static int kuk_base = 0x7f0800f1;

        public static int kuk_dial = 0x7f0800f2;

        public static int kuk_eye_l = 0x7f0800f3;

        public static int kuk_eye_r = 0x7f0800f4;

        public static int kuk_hand_hour = 0x7f0800f5;

        public static int kuk_hand_minute = 0x7f0800f6;

        public static int kuk_hand_second = 0x7f0800f7;

        public static int kuk_iris = 0x7f0800f8;

        public static int kuk_lid_l = 0x7f0800f9;

        public static int kuk_lid_r = 0x7f0800fa;

        public static int kuk_p0 = 0x7f0800fb;

        public static int kuk_p1 = 0x7f0800fc;

        public static int kuk_p2 = 0x7f0800fd;

        public static int kuk_p3 = 0x7f0800fe;

        public static int kuk_p4 = 0x7f0800ff;

        public static int kuk_p5 = 0x7f080100;

        public static int kuk_p6 = 0x7f080101;

        public static int kuk_p7 = 0x7f080102;

        public static int kuk_p8 = 0x7f080103;

        public static int kuk_p9 = 0x7f080104;

        public static int kuk_wall_base = 0x7f080105;

        public static int kuk_wall_pend = 0x7f080106;

        public static int logo_medicus = 0x7f080107;

        public static int lyalya_icon = 0x7f080108;

        public static int lyalya_shield = 0x7f080109;

        public static int n_frown0 = 0x7f08010a;

        public static int n_frown1 = 0x7f08010b;

        public static int n_frown2 = 0x7f08010c;

        public static int n_frown3 = 0x7f08010d;

        public static int n_happy0 = 0x7f08010e;

        public static int n_happy1 = 0x7f08010f;

        public static int n_happy2 = 0x7f080110;

        public static int n_happy3 = 0x7f080111;

        public static int n_laugh0 = 0x7f080112;

        public static int n_laugh1 = 0x7f080113;

        public static int n_laugh2 = 0x7f080114;

        public static int n_laugh3 = 0x7f080115;

        public static int n_mouth_flat = 0x7f080116;

        public static int n_mouth_laugh = 0x7f080117;

        public static int n_mouth_sad = 0x7f080118;

        public static int n_mouth_sleep = 0x7f080119;

        public static int n_mouth_smile = 0x7f08011a;

        public static int n_neutral0 = 0x7f08011b;

        public static int n_neutral1 = 0x7f08011c;

        public static int n_neutral2 = 0x7f08011d;

        public static int n_neutral3 = 0x7f08011e;

        public static int n_night0 = 0x7f08011f;

        public static int n_night1 = 0x7f080120;

        public static int n_night2 = 0x7f080121;

        public static int n_night3 = 0x7f080122;

        public static int n_rain0 = 0x7f080123;

        public static int n_rain1 = 0x7f080124;

        public static int n_rain2 = 0x7f080125;

        public static int n_rain3 = 0x7f080126;

        public static int nik_br02_clean = 0x7f080127;

        public static int nik_br03_clean = 0x7f080128;

        public static int nik_br04_clean = 0x7f080129;

        public static int nik_br05_clean = 0x7f08012a;

        public static int nik_br06_clean = 0x7f08012b;

        public static int nik_br07_clean = 0x7f08012c;

        public static int nik_br09_clean = 0x7f08012d;

        public static int nik_br10_clean = 0x7f08012e;

        public static int nik_br11_clean = 0x7f08012f;

        public static int nik_br12_clean = 0x7f080130;

        public static int nik_br13_clean = 0x7f080131;

        public static int nik_br14_clean = 0x7f080132;

        public static int nik_br15_clean = 0x7f080133;

        public static int nik_br16_clean = 0x7f080134;

        public static int nik_br17_clean = 0x7f080135;

        public static int nik_br17_l = 0x7f080136;

        public static int nik_br17_r = 0x7f080137;

        public static int nik_br18_clean = 0x7f080138;

        public static int nik_br20_clean = 0x7f080139;

        public static int nik_br21_clean = 0x7f08013a;

        public static int nik_br22_clean = 0x7f08013b;

        public static int nik_br23_clean = 0x7f08013c;

        public static int nik_br24_clean = 0x7f08013d;

        public static int nik_br25_clean = 0x7f08013e;

        public static int nik_br26_clean = 0x7f08013f;

        public static int nik_br28_clean = 0x7f080140;

        public static int nik_br29_clean = 0x7f080141;

        public static int nik_br30_clean = 0x7f080142;

        public static int nik_br31_clean = 0x7f080143;

        public static int nik_br32_clean = 0x7f080144;

        public static int nik_br33_clean = 0x7f080145;

        public static int nik_br34_clean = 0x7f080146;

        public static int nik_br35_clean = 0x7f080147;

        public static int nik_br36_clean = 0x7f080148;

        public static int nik_br37_clean = 0x7f080149;

        public static int nik_br38_clean = 0x7f08014a;

        public static int nik_br39_clean = 0x7f08014b;

        public static int nik_br40_clean = 0x7f08014c;

        public static int nik_br41_clean = 0x7f08014d;

        public static int nik_br42_clean = 0x7f08014e;

        public static int nik_br43_clean = 0x7f08014f;

        public static int nik_br44_clean = 0x7f080150;

        public static int nik_cards = 0x7f080151;

        public static int nik_e_cl_l = 0x7f080152;

        public static int nik_e_cl_r = 0x7f080153;

        public static int nik_e_lk2_l = 0x7f080154;

        public static int nik_e_lk2_r = 0x7f080155;

        public static int nik_e_lk_l = 0x7f080156;

        public static int nik_e_lk_r = 0x7f080157;

        public static int ob01 = 0x7f080165;

        public static int ob02 = 0x7f080166;

        public static int ob03 = 0x7f080167;

        public static int ob04 = 0x7f080168;

        public static int ob05 = 0x7f080169;

        public static int ob06 = 0x7f08016a;

        public static int ob07 = 0x7f08016b;

        public static int ob08 = 0x7f08016c;

        public static int ob09 = 0x7f08016d;

        public static int ob10 = 0x7f08016e;

        public static int ob11 = 0x7f08016f;

        public static int ob12 = 0x7f080170;

        public static int ob13 = 0x7f080171;

        public static int ob14 = 0x7f080172;

        public static int ob15 = 0x7f080173;

        public static int ob16 = 0x7f080174;

        public static int ob17 = 0x7f080175;

        public static int ob18 = 0x7f080176;

        public static int ob19 = 0x7f080177;

        public static int ob20 = 0x7f080178;

        public static int ob21 = 0x7f080179;

        public static int ob22 = 0x7f08017a;

        public static int ob23 = 0x7f08017b;

        public static int ob24 = 0x7f08017c;

        public static int ob25 = 0x7f08017d;

        public static int ob26 = 0x7f08017e;

        public static int ob27 = 0x7f08017f;

        public static int ob28 = 0x7f080180;

        public static int ob29 = 0x7f080181;

        public static int ob30 = 0x7f080182;

        public static int ob31 = 0x7f080183;

        public static int ob32 = 0x7f080184;

        public static int ob33 = 0x7f080185;

        public static int ob34 = 0x7f080186;

        public static int ob35 = 0x7f080187;

        public static int ob36 = 0x7f080188;

        public static int ob37 = 0x7f080189;

        public static int ob38 = 0x7f08018a;

        public static int ob39 = 0x7f08018b;

        public static int ob40 = 0x7f08018c;

        public static int ob41 = 0x7f08018d;

        public static int ob42 = 0x7f08018e;

        public static int ob43 = 0x7f08018f;

        public static int ob44 = 0x7f080190;

        public static int round_brand = 0x7f080191;

        public static int round_panel = 0x7f080192;

        public static int screenoff_bg = 0x7f080193;

        public static int screenoff_ring_diamond = 0x7f080194;

        public static int toyota_hero = 0x7f080198;

        public static int w_bar = 0x7f080199;

        public static int w_bar_gold = 0x7f08019a;

        public static int w_bar_silver = 0x7f08019b;

        public static int w_cloud = 0x7f08019c;

        public static int w_cloud2 = 0x7f08019d;

        public static int w_drizzle = 0x7f08019e;

        public static int w_drizzle2 = 0x7f08019f;

        public static int w_flip = 0x7f0801a0;

        public static int w_flip_black = 0x7f0801a1;

        public static int w_flip_gold = 0x7f0801a2;

        public static int w_fog = 0x7f0801a3;

        public static int w_fog2 = 0x7f0801a4;

        public static int w_frame_gold = 0x7f0801a5;

        public static int w_frame_silver = 0x7f0801a6;

        public static int w_hood = 0x7f0801a7;

        public static int w_moon = 0x7f0801a8;

        public static int w_moon2 = 0x7f0801a9;

        public static int w_obraz_bottom = 0x7f0801aa;

        public static int w_obraz_top = 0x7f0801ab;

        public static int w_part_day = 0x7f0801ac;

        public static int w_part_day2 = 0x7f0801ad;

        public static int w_part_night = 0x7f0801ae;

        public static int w_part_night2 = 0x7f0801af;

        public static int w_pick_bg = 0x7f0801b0;

        public static int w_rain = 0x7f0801b1;

        public static int w_rain2 = 0x7f0801b2;

        public static int w_shower = 0x7f0801b3;

        public static int w_shower2 = 0x7f0801b4;

        public static int w_snow = 0x7f0801b5;

        public static int w_snow2 = 0x7f0801b6;

        public static int w_sos_bg = 0x7f0801b7;

        public static int w_storm = 0x7f0801b8;

        public static int w_storm2 = 0x7f0801b9;

        public static int w_sun = 0x7f0801ba;

        public static int w_sun2 = 0x7f0801bb;

        public static int zashchita_full = 0x7f0801bc;
    }

    public static final class id {
        private id() {}

        public static int apiKey = 0x7f0a0041;

        public static int assistant = 0x7f0a0042;

        public static int avatar = 0x7f0a0045;

        public static int avatarPick = 0x7f0a0046;

        public static int avatarPreview = 0x7f0a0047;

        public static int avatarRemove = 0x7f0a0048;

        public static int battery = 0x7f0a0049;

        public static int bedHour = 0x7f0a004a;

        public static int btnMic = 0x7f0a0053;

        public static int btnMute = 0x7f0a0054;

        public static int btnRoma = 0x7f0a0055;

        public static int btnSend = 0x7f0a0056;

        public static int btnSettings = 0x7f0a0057;

        public static int btnShare = 0x7f0a0058;

        public static int btnSongs = 0x7f0a0059;

        public static int btnZello = 0x7f0a005a;

        public static int checkKey = 0x7f0a005f;

        public static int clear = 0x7f0a0063;

        public static int elevenKey = 0x7f0a0071;

        public static int f1i = 0x7f0a00a8;

        public static int f1n = 0x7f0a00a9;

        public static int f1t = 0x7f0a00aa;

        public static int f2i = 0x7f0a00ab;

        public static int f2n = 0x7f0a00ac;

        public static int f2t = 0x7f0a00ad;

        public static int f3i = 0x7f0a00ae;

        public static int f3n = 0x7f0a00af;

        public static int f3t = 0x7f0a00b0;

        public static int f4i = 0x7f0a00b1;

        public static int f4n = 0x7f0a00b2;

        public static int f4t = 0x7f0a00b3;

        public static int f5i = 0x7f0a00b4;

        public static int f5n = 0x7f0a00b5;

        public static int f5t = 0x7f0a00b6;

        public static int familyCode = 0x7f0a00b7;

        public static int followUp = 0x7f0a00c2;

        public static int heard = 0x7f0a00c6;

        public static int input = 0x7f0a00d0;

        public static int insets_done = 0x7f0a00d1;

        public static int k_clock = 0x7f0a00d5;

        public static int k_pend = 0x7f0a00d6;

        public static int k_root = 0x7f0a00d7;

        public static int keyHelp = 0x7f0a00d8;

        public static int kidsNight = 0x7f0a00d9;

        public static int lamp = 0x7f0a00da;

        public static int list = 0x7f0a00de;

        public static int middle = 0x7f0a00e4;

        public static int model = 0x7f0a00e5;

        public static int name = 0x7f0a00e7;

        public static int oblakoMy = 0x7f0a00ee;

        public static int oblakoNow = 0x7f0a00ef;

        public static int pitch = 0x7f0a00f5;

        public static int pitchLabel = 0x7f0a00f6;

        public static int project = 0x7f0a00fa;

        public static int rail = 0x7f0a00fc;

        public static int railBox = 0x7f0a00fd;

        public static int rate = 0x7f0a00fe;

        public static int rateLabel = 0x7f0a00ff;

        public static int route = 0x7f0a0103;

        public static int routeInfo = 0x7f0a0104;

        public static int save = 0x7f0a0105;

        public static int scroll = 0x7f0a0107;

        public static int so_root = 0x7f0a011a;

        public static int sos = 0x7f0a011b;

        public static int speak = 0x7f0a011d;

        public static int status = 0x7f0a0125;

        public static int sunoCheck = 0x7f0a0129;

        public static int testVoice = 0x7f0a0139;

        public static int title = 0x7f0a0140;

        public static int topApps = 0x7f0a0144;

        public static int topAppsRow = 0x7f0a0145;

        public static int ttsSettings = 0x7f0a0147;

        public static int updAuto = 0x7f0a014b;

        public static int updInfo = 0x7f0a014c;

        public static int updMobile = 0x7f0a014d;

        public static int updNow = 0x7f0a014e;

        public static int voice = 0x7f0a0156;

        public static int voices = 0x7f0a0157;

        public static int volume = 0x7f0a0158;

        public static int volumeVal = 0x7f0a0159;

        public static int w_alarm = 0x7f0a015a;

        public static int w_ava = 0x7f0a015b;

        public static int w_bar = 0x7f0a015c;

        public static int w_bg = 0x7f0a015d;

        public static int w_colon = 0x7f0a015e;

        public static int w_cond = 0x7f0a015f;

        public static int w_days = 0x7f0a0160;

        public static int w_h = 0x7f0a0161;

        public static int w_hh = 0x7f0a0162;

        public static int w_hilo = 0x7f0a0163;

        public static int w_i1 = 0x7f0a0164;

        public static int w_i2 = 0x7f0a0165;

        public static int w_icon = 0x7f0a0166;

        public static int w_left = 0x7f0a0167;

        public static int w_m = 0x7f0a0168;

        public static int w_mm = 0x7f0a0169;

        public static int w_n1 = 0x7f0a016a;

        public static int w_n2 = 0x7f0a016b;

        public static int w_pick = 0x7f0a016c;

        public static int w_place = 0x7f0a016d;

        public static int w_root = 0x7f0a016e;

        public static int w_sky = 0x7f0a016f;

        public static int w_sos = 0x7f0a0170;

        public static int w_temp = 0x7f0a0171;

        public static int w_time = 0x7f0a0172;

        public static int wakeSwitch = 0x7f0a0173;

        public static int wakeWords = 0x7f0a0174;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0d001c;

        public static int activity_settings = 0x7f0d001d;

        public static int widget_chasy = 0x7f0d0040;

        public static int widget_clock = 0x7f0d0041;

        public static int widget_clock_5 = 0x7f0d0042;

        public static int widget_clock_gold = 0x7f0d0043;

        public static int widget_clock_silver = 0x7f0d0044;

        public static int widget_kukushka = 0x7f0d0045;

        public static int widget_nikola = 0x7f0d0046;

        public static int widget_nikola_obraz = 0x7f0d0047;

        public static int widget_screenoff = 0x7f0d0048;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {
        private raw() {}

        public static int sirena_policiya = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;

        public static int avatar_desc = 0x7f11001d;

        public static int battery_opt = 0x7f11001e;

        public static int clock_widget_5 = 0x7f110026;

        public static int clock_widget_chasy = 0x7f110027;

        public static int clock_widget_desc = 0x7f110028;

        public static int clock_widget_gold = 0x7f110029;

        public static int clock_widget_label = 0x7f11002a;

        public static int clock_widget_nikola = 0x7f11002b;

        public static int clock_widget_obraz = 0x7f11002c;

        public static int clock_widget_silver = 0x7f11002d;

        public static int kukushka_widget = 0x7f110079;

        public static int notes_title = 0x7f11007a;

        public static int screenoff_a11y_desc = 0x7f11007b;

        public static int wake_help = 0x7f11007e;

        public static int wake_hint = 0x7f11007f;

        public static int wake_switch = 0x7f110080;
    }

    public static final class style {
        private style() {}

        public static int Field = 0x7f1200c1;

        public static int Label = 0x7f1200c2;

        public static int Theme_Zhorik = 0x7f120131;

        public static int Theme_Zhorik_CarDialog = 0x7f120132;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f140000;

        public static int file_paths = 0x7f140001;

        public static int kukushka_wallpaper = 0x7f140003;

        public static int kukushka_widget = 0x7f140004;

        public static int network_security_config = 0x7f140005;

        public static int nikola_wallpaper = 0x7f140006;

        public static int screenoff_accessibility = 0x7f140007;

        public static int screenoff_widget = 0x7f140008;

        public static int widget_clock_5_info = 0x7f140009;

        public static int widget_clock_chasy_info = 0x7f14000a;

        public static int widget_clock_gold_info = 0x7f14000b;

        public static int widget_clock_info = 0x7f14000c;

        public static int widget_clock_nikola_info = 0x7f14000d;

        public static int widget_clock_obraz_info = 0x7f14000e;

        public static int widget_clock_silver_info = 0x7f14000f;
    }
}
