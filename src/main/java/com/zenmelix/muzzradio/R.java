package com.zenmelix.muzzradio;

public final class R {

    public static final class color {
        public static int muzz_bg = 2131099769;
        public static int muzz_gold = 2131099770;
        public static int muzz_hot = 2131099771;
        public static int muzz_mint = 2131099772;
        public static int muzz_panel = 2131099773;
        public static int muzz_text = 2131099774;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_bg = 2131230807;
        public static int ic_launcher = 2131230928;
        public static int ic_launcher_neon_stamp = 2131230929;

        private drawable() {
        }
    }

    public static final class raw {
        public static int manual_skip_transition = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int control_url = 2131624038;
        public static int status_url = 2131624187;
        public static int stream_url = 2131624188;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {
        }
    }

    private R() {
    }
}
