package com.melmebex.radiokapsoura;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_radio = 0x7f010001;
        public static int ic_notification = 0x7f010000;
        public static int ic_social_facebook = 0x7f010002;
        public static int ic_social_instagram = 0x7f010003;
        public static int ic_social_tiktok = 0x7f010004;
        public static int ic_social_youtube = 0x7f010005;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f020000;
    }
}
