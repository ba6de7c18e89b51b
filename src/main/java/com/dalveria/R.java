package com.dalveria;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int AdjMap=0x7f060022;
        public static final int ClosedLoopTextView=0x7f060011;
        public static final int DownloadMap=0x7f060024;
        public static final int GetFile=0x7f060020;
        public static final int ReplayFile=0x7f060025;
        public static final int SaveFileName=0x7f06000d;
        public static final int SetFile=0x7f060021;
        public static final int Status1TextView=0x7f060012;
        public static final int Status2TextView=0x7f060013;
        public static final int ThrottleTextView=0x7f06000e;
        public static final int UploadMap=0x7f060023;
        public static final int btnBoost=0x7f060002;
        public static final int btnInjOnTime=0x7f060000;
        public static final int btnPrime=0x7f060001;
        public static final int btnRPMbreaks=0x7f060003;
        public static final int btnTHRbreaks=0x7f060004;
        public static final int button_scan=0x7f06000b;
        public static final int ecu_files=0x7f06000c;
        public static final int enableBT=0x7f06001e;
        public static final int imageRPM=0x7f06001d;
        public static final int imageThr=0x7f06001b;
        public static final int imageView1=0x7f060015;
        public static final int imageView2=0x7f060016;
        public static final int imageView3=0x7f060017;
        public static final int imageView4=0x7f060018;
        public static final int imageView5=0x7f060019;
        public static final int imageView6=0x7f06001a;
        public static final int imageView7=0x7f06001c;
        public static final int new_devices=0x7f06000a;
        public static final int o2Inp0TextView=0x7f06000f;
        public static final int o2Inp1TextView=0x7f060010;
        public static final int paired_devices=0x7f060008;
        public static final int progressBar1=0x7f060014;
        public static final int scan=0x7f06001f;
        public static final int title_left_text=0x7f060005;
        public static final int title_new_devices=0x7f060009;
        public static final int title_paired_devices=0x7f060007;
        public static final int title_right_text=0x7f060006;
    }
    public static final class layout {
        public static final int adjmap=0x7f030000;
        public static final int custom_title=0x7f030001;
        public static final int device_list=0x7f030002;
        public static final int device_name=0x7f030003;
        public static final int file_list=0x7f030004;
        public static final int file_save=0x7f030005;
        public static final int main0=0x7f030006;
        public static final int message=0x7f030007;
    }
    public static final class menu {
        public static final int option_menu=0x7f050000;
    }
    public static final class string {
        public static final int AdjMap=0x7f04001e;
        public static final int BatteryStr=0x7f040004;
        public static final int ClosedLoopStr=0x7f040007;
        public static final int DownloadMap=0x7f040021;
        public static final int EnableBT=0x7f04001a;
        public static final int GetFile=0x7f04001c;
        public static final int LoadMapStr=0x7f040001;
        public static final int O2Input0Str=0x7f040005;
        public static final int O2Input1Str=0x7f040006;
        public static final int ReplayFile=0x7f04001f;
        public static final int SaveMapToFileStr=0x7f040002;
        public static final int SetFile=0x7f04001d;
        public static final int Status1Str=0x7f040008;
        public static final int Status2Str=0x7f040009;
        public static final int ThrottleStr=0x7f040003;
        public static final int UploadMap=0x7f040020;
        public static final int app_name=0x7f040000;
        public static final int bt_not_enabled_leaving=0x7f04000c;
        public static final int button_scan=0x7f040019;
        public static final int connect=0x7f04001b;
        public static final int no_files=0x7f040011;
        public static final int none_found=0x7f040016;
        public static final int none_paired=0x7f040015;
        public static final int not_connected=0x7f04000b;
        public static final int scanning=0x7f040013;
        public static final int select_device=0x7f040014;
        public static final int select_file=0x7f040010;
        public static final int send=0x7f04000a;
        public static final int strAdjMap=0x7f040012;
        public static final int title_connected_to=0x7f04000e;
        public static final int title_connecting=0x7f04000d;
        public static final int title_not_connected=0x7f04000f;
        public static final int title_other_devices=0x7f040018;
        public static final int title_paired_devices=0x7f040017;
    }
}
