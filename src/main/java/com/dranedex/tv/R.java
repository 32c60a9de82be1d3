package com.dranedex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 2131034212;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class style {
        public static int Theme_AtivePlay = 2131558437;
        private style() {}
    }
}
