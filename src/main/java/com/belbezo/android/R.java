package com.belbezo.android;

public final class R {
    public static final class drawable {
        public static final int progress_hud_bg = 0x7f0201be;
        public static final int spinner_0 = 0x7f0201c5;
        public static final int spinner_1 = 0x7f0201c6;
        public static final int spinner_10 = 0x7f0201c7;
        public static final int spinner_11 = 0x7f0201c8;
        public static final int spinner_2 = 0x7f0201c9;
        public static final int spinner_3 = 0x7f0201ca;
        public static final int spinner_4 = 0x7f0201cb;
        public static final int spinner_5 = 0x7f0201cc;
        public static final int spinner_6 = 0x7f0201cd;
        public static final int spinner_7 = 0x7f0201ce;
        public static final int spinner_8 = 0x7f0201cf;
        public static final int spinner_9 = 0x7f0201d0;
    }
    public static final class layout {
        public static final int main = 0x7f03005b;
        public static final int progress_hud = 0x7f03006e;
    }
    public static final class anim {
        public static final int spinner = 0x7f04001b;
    }
    public static final class id {
        public static final int message = 0x7f0c0116;
        public static final int spinnerImageView = 0x7f0c0115;
    }
    public static final class string {
    	public static final int app_name = 0x7f060032;
        public static final int simple_indeterminate = 0x7f060107;
    }
    public static final class style {
        public static final int ProgressHUD = 0x7f0900c0;
    }
}
