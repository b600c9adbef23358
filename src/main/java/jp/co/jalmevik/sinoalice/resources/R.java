package jp.co.jalmevik.sinoalice.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int pw_notification = 2131034151;
        public static final int alice_push_small = 2131034113;
        public static final int alice_push_large = 2131034112;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131427339;
        public static final int appcenter_startup_type = 2131427342;
        public static final int appcenter_app_secret = 2131427340;
        public static final int appcenter_use_crashes = 2131427343;
        public static final int appcenter_initial_log_level = 2131427341;
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131623937;
    }
}
