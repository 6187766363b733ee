package com.obsafen.writer.nat;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }

    public static final class style {
        private style() {}
        public static int Theme_WriterNative = 2131361802;
    }
}
