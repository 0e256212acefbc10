package com.example.jifenqiang;

public final class R {
    public static final class color {
        public static final int jifen_region=0x7f070000;
        public static final int jifen_listTitle=0x7f070001;
        public static final int jifen_text=0x7f070002;
        public static final int jifen_write=0x7f070003;
        public static final int jifen_huihei=0x7f070004;
        public static final int jifen_hui=0x7f070005;
        public static final int jifen_jin=0x7f070006;
        public static final int jifen_lan=0x7f070007;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200e3;
        public static final int jifen_rc_item_bg=0x7f020104;
        public static final int jifen_cancel_unselect=0x7f0200f2;
        public static final int jifen_cancel_select=0x7f0200f1;
        public static final int jifen_coin=0x7f0200f3;
        public static final int jifen_bg=0x7f02016d;
        public static final int jifen_commend=0x7f0200f4;
        public static final int jifen_download=0x7f0200f5;
        public static final int jifen_driver=0x7f0200f6;
        public static final int jifen_favo_button_style=0x7f0200f7;
        public static final int jifen_item=0x7f0200f8;
        public static final int jifen_item_higlight=0x7f0200f9;
        public static final int jifen_list_item_pressed=0x7f0200fa;
        public static final int jifen_list_view_selector=0x7f0200fb;
        public static final int jifen_progress_1=0x7f0200fc;
        public static final int jifen_progress_2=0x7f0200fd;
        public static final int jifen_progress_3=0x7f0200fe;
        public static final int jifen_progress_4=0x7f0200ff;
        public static final int jifen_progress_5=0x7f020100;
        public static final int jifen_progress_6=0x7f020101;
        public static final int jifen_progress_7=0x7f020102;
        public static final int jifen_progress_8=0x7f020103;
        public static final int jifen_title=0x7f020105;
        public static final int jifen_white=0x7f02016b;
        public static final int jifen_blackMask=0x7f020172;
        public static final int jifen_noit=0x7f02016c;
        public static final int jifen_lightblue=0x7f02016f;
        public static final int jifen_readmenu_btn_bg_f=0x7f020170;
        public static final int jifen_readmenu_btn_bg_p=0x7f020171;
        public static final int jifen_transparent=0x7f02016e;
    }
    public static final class id {
        public static final int icon_cancel=0x7f0c0072;
        public static final int icon_text=0x7f0c0071;
        public static final int likeText=0x7f0c0077;
        public static final int coinText=0x7f0c0078;
        public static final int icon_load=0x7f0c0073;
        public static final int icon_list=0x7f0c0074;
        public static final int sItemIcon=0x7f0c0075;
        public static final int sItemTitle=0x7f0c0076;
        public static final int title=0x7f0c0029;
        public static final int icon_image=0x7f0c0070;
        public static final int sItemInfo=0x7f0c0079;
    }
    public static final class layout {
        public static final int jifen_activity_main=0x7f03001a;
        public static final int jifen_book_item_adapter=0x7f03001b;
    }
    public static final class string {
        public static final int jifen_string=0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
