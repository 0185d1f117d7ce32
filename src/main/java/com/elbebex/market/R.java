package com.elbebex.market;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElbebexMarket = 2131296266;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
    }
}
