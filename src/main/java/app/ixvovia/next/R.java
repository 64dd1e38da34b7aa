package app.ixvovia.next;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_pl_aspect = 2131034199;
        public static int ic_pl_audio = 2131034200;
        public static int ic_pl_back = 2131034201;
        public static int ic_pl_check = 2131034202;
        public static int ic_pl_close = 2131034203;
        public static int ic_pl_eps = 2131034204;
        public static int ic_pl_hd = 2131034205;
        public static int ic_pl_layers = 2131034206;
        public static int ic_pl_lock = 2131034207;
        public static int ic_pl_more = 2131034208;
        public static int ic_pl_next = 2131034209;
        public static int ic_pl_pause = 2131034210;
        public static int ic_pl_pip = 2131034211;
        public static int ic_pl_play = 2131034212;
        public static int ic_pl_replay = 2131034213;
        public static int ic_pl_sleep = 2131034214;
        public static int ic_pl_speed = 2131034215;
        public static int ic_pl_subs = 2131034216;
        public static int ic_pl_sun = 2131034217;
        public static int ic_pl_vol = 2131034218;
        public static int ic_pl_warn = 2131034219;
        public static int ic_profile_test = 2131034220;
        public static int ic_yoru_add = 2131034221;
        public static int ic_yoru_audio = 2131034222;
        public static int ic_yoru_back = 2131034223;
        public static int ic_yoru_download = 2131034224;
        public static int ic_yoru_episodes = 2131034225;
        public static int ic_yoru_explore = 2131034226;
        public static int ic_yoru_forward10 = 2131034227;
        public static int ic_yoru_home = 2131034228;
        public static int ic_yoru_library = 2131034229;
        public static int ic_yoru_manga = 2131034230;
        public static int ic_yoru_pause = 2131034231;
        public static int ic_yoru_play = 2131034232;
        public static int ic_yoru_rewind10 = 2131034233;
        public static int ic_yoru_save = 2131034234;
        public static int ic_yoru_schedule = 2131034235;
        public static int ic_yoru_settings = 2131034236;
        public static int ic_yoru_source = 2131034237;
        public static int ic_yoru_subtitles = 2131034238;
        public static int ic_yoru_whatsapp = 2131034239;
        public static int yoru_dialog_surface = 2131034253;
        public static int yoru_dusk = 2131034254;
        public static int yoru_theme_aizen = 2131034255;
        public static int yoru_theme_aurora = 2131034256;
        public static int yoru_theme_black_flame = 2131034257;
        public static int yoru_theme_crimson_moon = 2131034258;
        public static int yoru_theme_earthrise = 2131034259;
        public static int yoru_theme_ember = 2131034260;
        public static int yoru_theme_giyu = 2131034261;
        public static int yoru_theme_glacier = 2131034262;
        public static int yoru_theme_gojo = 2131034263;
        public static int yoru_theme_gojo_crimson = 2131034264;
        public static int yoru_theme_goku_black = 2131034265;
        public static int yoru_theme_golden_gaze = 2131034266;
        public static int yoru_theme_guts = 2131034267;
        public static int yoru_theme_guts_moon = 2131034268;
        public static int yoru_theme_jinwoo = 2131034269;
        public static int yoru_theme_luffy = 2131034270;
        public static int yoru_theme_luffy_shadow = 2131034271;
        public static int yoru_theme_midnight_ocean = 2131034272;
        public static int yoru_theme_neon_grid = 2131034273;
        public static int yoru_theme_neon_rain = 2131034274;
        public static int yoru_theme_sakura_dusk = 2131034275;
        public static int yoru_theme_sakura_night = 2131034276;
        public static int yoru_theme_shadow_legion = 2131034277;
        public static int yoru_theme_snow_ronin = 2131034278;
        public static int yoru_theme_storm_voyage = 2131034279;
        public static int yoru_theme_tanjiro = 2131034280;
        public static int yoru_theme_trunks = 2131034281;
        public static int yoru_theme_violet_aura = 2131034282;
        public static int yoru_theme_void_walker = 2131034283;
        public static int yoru_widget_bg = 2131034284;
        private drawable() {}
    }

    public static final class font {
        public static int roboto_medium_numbers = 2131099648;
        private font() {}
    }

    public static final class id {
        public static int w_root = 2131165337;
        public static int w_title = 2131165339;
        public static int w_episode = 2131165333;
        public static int w_label = 2131165334;
        public static int w_progress = 2131165336;
        public static int w_poster = 2131165335;
        public static int w_strip = 2131165338;
        public static int yoru_text_base_size = 2131165341;
        public static int yoru_text_independent = 2131165342;
        private id() {}
    }

    public static final class layout {
        public static int yoru_widget = 2131296275;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_amber = 2131361793;
        public static int ic_launcher_amber_background = 2131361794;
        public static int ic_launcher_amber_foreground = 2131361795;
        public static int ic_launcher_azure = 2131361796;
        public static int ic_launcher_azure_background = 2131361797;
        public static int ic_launcher_azure_foreground = 2131361798;
        public static int ic_launcher_background = 2131361799;
        public static int ic_launcher_char_aizen = 2131361800;
        public static int ic_launcher_char_aizen_background = 2131361801;
        public static int ic_launcher_char_aizen_foreground = 2131361802;
        public static int ic_launcher_char_giyu = 2131361803;
        public static int ic_launcher_char_giyu_background = 2131361804;
        public static int ic_launcher_char_giyu_foreground = 2131361805;
        public static int ic_launcher_char_gojo = 2131361806;
        public static int ic_launcher_char_gojo_background = 2131361807;
        public static int ic_launcher_char_gojo_foreground = 2131361808;
        public static int ic_launcher_char_goku_black = 2131361809;
        public static int ic_launcher_char_goku_black_background = 2131361810;
        public static int ic_launcher_char_goku_black_foreground = 2131361811;
        public static int ic_launcher_char_guts = 2131361812;
        public static int ic_launcher_char_guts_background = 2131361813;
        public static int ic_launcher_char_guts_foreground = 2131361814;
        public static int ic_launcher_char_jinwoo = 2131361815;
        public static int ic_launcher_char_jinwoo_background = 2131361816;
        public static int ic_launcher_char_jinwoo_foreground = 2131361817;
        public static int ic_launcher_char_luffy = 2131361818;
        public static int ic_launcher_char_luffy_background = 2131361819;
        public static int ic_launcher_char_luffy_foreground = 2131361820;
        public static int ic_launcher_char_tanjiro = 2131361821;
        public static int ic_launcher_char_tanjiro_background = 2131361822;
        public static int ic_launcher_char_tanjiro_foreground = 2131361823;
        public static int ic_launcher_char_trunks = 2131361824;
        public static int ic_launcher_char_trunks_background = 2131361825;
        public static int ic_launcher_char_trunks_foreground = 2131361826;
        public static int ic_launcher_crimson = 2131361827;
        public static int ic_launcher_crimson_background = 2131361828;
        public static int ic_launcher_crimson_foreground = 2131361829;
        public static int ic_launcher_emerald = 2131361830;
        public static int ic_launcher_emerald_background = 2131361831;
        public static int ic_launcher_emerald_foreground = 2131361832;
        public static int ic_launcher_foreground = 2131361833;
        public static int ic_launcher_monochrome = 2131361834;
        public static int ic_launcher_rose = 2131361835;
        public static int ic_launcher_rose_background = 2131361836;
        public static int ic_launcher_rose_foreground = 2131361837;
        public static int ic_launcher_round = 2131361838;
        public static int ic_launcher_teal = 2131361839;
        public static int ic_launcher_teal_background = 2131361840;
        public static int ic_launcher_teal_foreground = 2131361841;
        private mipmap() {}
    }

    public static final class style {
        public static int YoruDialog = 2131558439;
        public static int YoruPlayerTheme = 2131558440;
        public static int YoruTheme = 2131558441;
        public static int YoruThemeBase = 2131558442;
        private style() {}
    }

    public static final class xml {
        public static int backup_exclusions = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int share_paths = 2131689474;
        public static int yoru_widget_info = 2131689475;
        private xml() {}
    }
}
