package com.torbeno.iptvplayer;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 0x7f03000e;
        public static int brand = 0x7f030004;
        public static int bg = 0x7f030002;
        public static int tv_bg = 0x7f030014;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050057;
        public static int ic_launcher_foreground = 0x7f050058;
        public static int tv_banner = 0x7f050066;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_IPTVPlayer = 0x7f0e002f;
        public static int Theme_IPTVPlayer_TV = 0x7f0e0030;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }

    public static final class raw {
        public static int certum_trusted_network_ca = 0x7f0c0000;
        public static int trustasia_tls_rsa_root_ca = 0x7f0c0001;

        private raw() {}
    }
}
