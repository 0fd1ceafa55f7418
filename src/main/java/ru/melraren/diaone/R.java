package ru.melraren.diaone;

public final class R {

    private R() {}

    public static final class color {
        public static int dia_background = 0x7f05002c;
        public static int dia_cyan = 0x7f05002d;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f070056;
        public static int app_icon_foreground = 0x7f070057;
        public static int app_icon_monochrome = 0x7f070058;
        public static int splash_background = 0x7f070076;
        public static int widget_background_dark = 0x7f070079;
        public static int widget_background_light = 0x7f07007a;
        public static int widget_refresh_dark = 0x7f07007b;
        public static int widget_refresh_light = 0x7f07007c;

        private drawable() {}
    }

    public static final class id {
        public static int widget_age = 0x7f0800c1;
        public static int widget_graph = 0x7f0800c2;
        public static int widget_graph_placeholder = 0x7f0800c3;
        public static int widget_refresh = 0x7f0800c4;
        public static int widget_root = 0x7f0800c5;
        public static int widget_status = 0x7f0800c6;
        public static int widget_trend = 0x7f0800c7;
        public static int widget_value = 0x7f0800c8;

        private id() {}
    }

    public static final class layout {
        public static int widget_dia_one_dark = 0x7f0b002a;
        public static int widget_dia_one_light = 0x7f0b002b;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int widget_description = 0x7f0d0081;
        public static int widget_name = 0x7f0d0082;

        private string() {}
    }

    public static final class style {
        public static int Theme_DiaOne = 0x7f0e010e;
        public static int Theme_DiaOne_Splash = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;
        public static int dia_one_widget_info = 0x7f100001;
        public static int network_security_config = 0x7f100002;

        private xml() {}
    }
}
