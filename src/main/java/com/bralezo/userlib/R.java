package com.bralezo.userlib;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772279;
        public static final int imageAspectRatio = 2130772278;
        public static final int imageAspectRatioAdjust = 2130772277;
    }
    public static final class id {
        public static final int adjust_height = 2131624027;
        public static final int adjust_width = 2131624028;
        public static final int none = 2131623984;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131492871;
    }
    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131230768;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130772277, 2130772278, 2130772279};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
