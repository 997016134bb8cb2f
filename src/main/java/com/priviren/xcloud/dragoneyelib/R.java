package com.priviren.xcloud.dragoneyelib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200f8;
    }
    public static final class id {
        public static final int closeSoundBtn=0x7f090032;
        public static final int openSoundBtn=0x7f090031;
        public static final int pauseBtn=0x7f09002f;
        public static final int playBtn=0x7f09002e;
        public static final int releaseBtn=0x7f090030;
        public static final int video1=0x7f09002a;
        public static final int video2=0x7f09002b;
        public static final int video3=0x7f09002c;
        public static final int video4=0x7f09002d;
    }
    public static final class layout {
        public static final int activity_test=0x7f030003;
        public static final int activity_test_single=0x7f030004;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
