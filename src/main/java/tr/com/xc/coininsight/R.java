package tr.com.xc.coininsight;

public final class R {
    private R() { }
    public static final class drawable {
        private drawable() { }
        public static int ic_notification = 2130968597;
        public static int ic_xc = 2130968598;
    }

    public static final class raw {
        private raw() { }
        public static int isrg_root_x1 = 2131230721;
    }

    public static final class string {
        private string() { }
        public static int gcm_defaultSenderId = 2131296275;
        public static int google_api_key = 2131296276;
        public static int google_app_id = 2131296277;
        public static int google_crash_reporting_api_key = 2131296278;
        public static int google_storage_bucket = 2131296279;
        public static int project_id = 2131296280;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 2131492864;
    }
}
