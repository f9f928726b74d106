package com.elberix.allenix.integration;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int app_banner = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int app_icon = 2131558400;
        public static final int app_icon_round = 2131558401;
        public static final int ic_launcher_background = 2131558403;
        public static final int ic_launcher_foreground = 2131558404;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689520;
    }

    public static final class style {
        private style() {}

        public static final int BaseUnityTheme = 2131755239;
        public static final int UnityThemeSelector = 2131755566;
        public static final int UnityThemeSelector_Translucent = 2131755567;
    }
}
