package com.seltedor.test;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02002e;
        public static final int sep=0x7f02005b;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090026;
        public static final int btnStart=0x7f090015;
        public static final int button1=0x7f090027;
        public static final int cameraID=0x7f090014;
        public static final int decode=0x7f090000;
        public static final int decode_failed=0x7f090001;
        public static final int decode_succeeded=0x7f090002;
        public static final int edit_text_status_view=0x7f09000f;
        public static final int edit_text_status_view1=0x7f090013;
        public static final int edit_view=0x7f090012;
        public static final int imageView1=0x7f090011;
        public static final int launch_product_query=0x7f090003;
        public static final int preview_view=0x7f09000d;
        public static final int quit=0x7f090004;
        public static final int restart_preview=0x7f090005;
        public static final int return_scan_result=0x7f090006;
        public static final int status_view=0x7f090010;
        public static final int viewfinder_view=0x7f09000e;
    }
    public static final class layout {
        public static final int capture=0x7f030002;
        public static final int main1=0x7f03000a;
    }
    public static final class color {
        public static final int contents_text=0x7f060004;
        public static final int dark_text=0x7f06000f;
        public static final int encode_view=0x7f060005;
        public static final int possible_result_points=0x7f060006;
        public static final int result_minor_text=0x7f060007;
        public static final int result_points=0x7f060008;
        public static final int result_text=0x7f060009;
        public static final int result_view=0x7f06000a;
        public static final int status_text=0x7f06000b;
        public static final int transparent=0x7f06000c;
        public static final int viewfinder_laser=0x7f06000d;
        public static final int viewfinder_mask=0x7f06000e;
    }
    public static final class string {
        public static final int app_name1=0x7f0a0000;
        public static final int msg_camera_framework_bug=0x7f0a0001;
        public static final int msg_default_status=0x7f0a0002;
        public static final int msg_edit_default_status=0x7f0a0003;
        public static final int app_name=0x7f0a0004;
    }
    public static final class xml {
        public static final int nfc_tech_filter=0x7f040000;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
}
