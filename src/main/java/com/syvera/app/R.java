package com.syvera.app;

public final class R {
    public static final class drawable {
        public static int splash_logo = 0x7f020001;
        public static int splash = 0x7f020000;
        private drawable() {}
    }
    public static final class color {
        public static int splashbg = 0x7f010001;
        public static int brand = 0x7f010000;
        private color() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
    private R() {}
}
