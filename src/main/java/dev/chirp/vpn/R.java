package dev.chirp.vpn;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_add = 0x7f010000;
        public static int ic_check = 0x7f010001;
        public static int ic_chevron_up_down = 0x7f010002;
        public static int ic_chirp_notif = 0x7f010003;
        public static int ic_close = 0x7f010004;
        public static int ic_import = 0x7f010005;
        public static int ic_refresh = 0x7f010006;
        public static int ic_search = 0x7f010007;
        public static int ic_settings = 0x7f010008;
        public static int ic_share = 0x7f010009;
        public static int ic_sparkles = 0x7f01000A;
        public static int ic_update = 0x7f01000B;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {
        }

        public static int ChirpSheetDialog = 0x7f040000;
        public static int ChirpTheme = 0x7f040001;
    }
}
