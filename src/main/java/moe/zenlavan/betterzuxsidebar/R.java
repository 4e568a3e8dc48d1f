package moe.zenlavan.betterzuxsidebar;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0503b2;
        public static int purple_500 = 0x7f0503b3;
        public static int purple_700 = 0x7f0503b4;
        public static int teal_200 = 0x7f0503c1;
        public static int teal_700 = 0x7f0503c2;
        public static int white = 0x7f0503c5;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_material_edit = 0x7f070095;
        public static int ic_material_more_vert = 0x7f070096;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int module_desc = 0x7f0f006a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BetterZUXSidebar = 0x7f1002a7;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
