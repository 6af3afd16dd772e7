package com.example.reporteservicio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f050006;
        public static int ic_logo = 0x7f050007;
        public static int ic_logo_fmide = 0x7f050008;
        public static int ic_logo_simed = 0x7f050009;

        public static int monitor_pc = 0x7f05000a;
    }
    public static final class style {
        private style() {}
        public static int Theme_ReporteServicio = 0x7f0a000a;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
