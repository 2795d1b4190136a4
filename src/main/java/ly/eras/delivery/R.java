package ly.eras.delivery;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361792;
        public static int channel_orders = 2131361793;
        public static int channel_orders_desc = 2131361794;
        public static int choose_file = 2131361795;
        public static int common_open_on_phone = 2131361811;
        public static int common_signin_button_text = 2131361812;
        public static int common_signin_button_text_long = 2131361813;
        public static int exit_hint = 2131361814;
        public static int file_failed = 2131361816;
        public static int file_saved = 2131361817;
        public static int gcm_defaultSenderId = 2131361818;
        public static int google_api_key = 2131361819;
        public static int google_app_id = 2131361820;
        public static int google_crash_reporting_api_key = 2131361821;
        public static int google_storage_bucket = 2131361822;
        public static int loading = 2131361823;
        public static int no_app = 2131361824;
        public static int offline_body = 2131361825;
        public static int offline_title = 2131361826;
        public static int project_id = 2131361827;
        public static int retry = 2131361828;
    }

    public static final class color {
        private color() {}
        public static int brand = 2130837504;
        public static int ink = 2130837518;
        public static int muted = 2130837519;
        public static int surface = 2130837524;
        public static int icon_bg = 2130837517;
        public static int brand_accent = 2130837505;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_eras = 2130968598;
        public static int eras_logo = 2130968595;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131558400;
    }
}
