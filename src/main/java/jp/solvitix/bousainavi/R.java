package jp.solvitix.bousainavi;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_bg = 2130903044;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_BousaiNavi = 2131427338;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int listener_label = 2131361808;

        private string() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131034112;
        public static int creator7_logo = 2131034113;
        public static int ic_stat_alert = 2131034120;

        private drawable() {
        }
    }
}
