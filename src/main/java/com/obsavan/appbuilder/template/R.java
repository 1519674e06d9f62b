package com.obsavan.appbuilder.template;

/**
 * Resource id constants.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int splash_image = 2130903042;
        public static int app_icon = 2130903040;
        public static int app_icon_foreground = 2130903041;
        private drawable() {}
    }

    public static final class mipmap {
        public static int app_icon_adaptive = 2130968576;
        private mipmap() {}
    }

    public static final class color {
        public static int splash_background = 2130837506;
        public static int brand_accent = 2130837505;
        public static int app_icon_background = 2130837504;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131034112;
        private string() {}
    }

    public static final class bool {
        public static int remove_obsavan_credit = 2130771968;
        private bool() {}
    }

    public static final class style {
        public static int AppTheme = 2131099648;
        private style() {}
    }
}
