package dk.zalnonia.tn3270lite;

public final class R {
    public static final class array {
        public static final int codepage=0x7f050000;
        public static final int keyfunctions=0x7f050001;
        public static final int speedfunctions=0x7f050002;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int expanded_height=0x7f060000;
        public static final int normal_height=0x7f060001;
    }
    public static final class drawable {
        public static final int av_replay=0x7f020000;
        public static final int btnpressed=0x7f020001;
        public static final int btnpressedbund=0x7f020002;
        public static final int content_save=0x7f020003;
        public static final int dragdims=0x7f020004;
        public static final int google_play_icon=0x7f020005;
        public static final int grablines=0x7f020006;
        public static final int gradient_box=0x7f020007;
        public static final int gradient_box2=0x7f020008;
        public static final int gradient_box3=0x7f020009;
        public static final int ic_action_search=0x7f02000a;
        public static final int ic_help=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int ic_new=0x7f02000d;
        public static final int mybut=0x7f02000e;
        public static final int mybutbund=0x7f02000f;
        public static final int opned=0x7f020010;
        public static final int picon=0x7f020011;
        public static final int pilleft=0x7f020012;
        public static final int pilned=0x7f020013;
        public static final int pilop=0x7f020014;
        public static final int pilright=0x7f020015;
    }
    public static final class id {
        public static final int ListView1=0x7f0a0012;
        public static final int TextView01=0x7f0a0035;
        public static final int add_item=0x7f0a0044;
        public static final int arrows_item=0x7f0a004e;
        public static final int auto_chkbox=0x7f0a0023;
        public static final int bping=0x7f0a0043;
        public static final int btnCancel=0x7f0a002c;
        public static final int btnDelete=0x7f0a0029;
        public static final int btnDone=0x7f0a0027;
        public static final int btnHelp=0x7f0a0028;
        public static final int btnOk=0x7f0a0032;
        public static final int btom=0x7f0a003f;
        public static final int cancel_item=0x7f0a0048;
        public static final int company=0x7f0a002a;
        public static final int connect_detail=0x7f0a0010;
        public static final int connect_detail_container=0x7f0a000e;
        public static final int connect_list=0x7f0a000f;
        public static final int copy_item=0x7f0a0049;
        public static final int copyall_item=0x7f0a004a;
        public static final int deleteall_item=0x7f0a0047;
        public static final int dims=0x7f0a0004;
        public static final int disconnect=0x7f0a0054;
        public static final int dumtext=0x7f0a0014;
        public static final int f13_f24_item=0x7f0a004d;
        public static final int f1_f12_item=0x7f0a004c;
        public static final int f3_item=0x7f0a004f;
        public static final int farvedims=0x7f0a0031;
        public static final int farvedims2=0x7f0a0030;
        public static final int guide=0x7f0a0057;
        public static final int help_item=0x7f0a0045;
        public static final int icon=0x7f0a002d;
        public static final int ip_string=0x7f0a0015;
        public static final int keep_alive_ckbox=0x7f0a0024;
        public static final int key=0x7f0a002b;
        public static final int keyboard_item=0x7f0a004b;
        public static final int label4=0x7f0a001f;
        public static final int label4123=0x7f0a001d;
        public static final int label4a=0x7f0a0021;
        public static final int label5=0x7f0a0025;
        public static final int licinfo1=0x7f0a000a;
        public static final int licinfo2=0x7f0a000b;
        public static final int licinfo3=0x7f0a000c;
        public static final int linlayoutBase=0x7f0a0000;
        public static final int linlayoutButtons=0x7f0a0042;
        public static final int luname_string=0x7f0a001e;
        public static final int mail=0x7f0a0009;
        public static final int myname=0x7f0a0006;
        public static final int myweb=0x7f0a0011;
        public static final int name_string=0x7f0a0016;
        public static final int next_item=0x7f0a0051;
        public static final int password_string=0x7f0a0022;
        public static final int paste_item=0x7f0a0053;
        public static final int phoneip=0x7f0a003e;
        public static final int pingip=0x7f0a0040;
        public static final int pingres=0x7f0a0041;
        public static final int port_string=0x7f0a0017;
        public static final int root=0x7f0a0034;
        public static final int root2=0x7f0a0033;
        public static final int rootbund=0x7f0a0036;
        public static final int roottop=0x7f0a0037;
        public static final int roottop2=0x7f0a0039;
        public static final int roottop22=0x7f0a0038;
        public static final int roottop3=0x7f0a003a;
        public static final int scan=0x7f0a0055;
        public static final int scrollview=0x7f0a0001;
        public static final int select_item=0x7f0a0052;
        public static final int sort_item=0x7f0a0046;
        public static final int spinnercodepage=0x7f0a0026;
        public static final int ssl_chkbox=0x7f0a0018;
        public static final int termsize24x80=0x7f0a001a;
        public static final int termsize32x80=0x7f0a001b;
        public static final int termtype_group=0x7f0a0019;
        public static final int tn3270e_chkbox=0x7f0a001c;
        public static final int txtDescription=0x7f0a002f;
        public static final int txtPresidentName=0x7f0a002e;
        public static final int user_string=0x7f0a0020;
        public static final int vname=0x7f0a0007;
        public static final int voice=0x7f0a0056;
        public static final int widget30=0x7f0a0013;
        public static final int widget30a=0x7f0a0002;
        public static final int widget30b=0x7f0a0003;
        public static final int widget30c=0x7f0a0005;
        public static final int wifigateway=0x7f0a003d;
        public static final int wifiip=0x7f0a003b;
        public static final int wifimask=0x7f0a003c;
        public static final int www=0x7f0a0008;
        public static final int wwwbuy=0x7f0a000d;
        public static final int zoom_item=0x7f0a0050;
    }
    public static final class layout {
        public static final int about_fragment=0x7f030000;
        public static final int activity_connect_detail=0x7f030001;
        public static final int activity_connect_twopane=0x7f030002;
        public static final int fragment_connect_detail=0x7f030003;
        public static final int helpdialog=0x7f030004;
        public static final int iplist_fragment=0x7f030005;
        public static final int iplist_input_dialog=0x7f030006;
        public static final int license_dialog=0x7f030007;
        public static final int lvrowlayout2=0x7f030008;
        public static final int lvrowlayout2_connect=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int mycolor=0x7f03000b;
        public static final int mysession=0x7f03000c;
        public static final int netstatus_fragment=0x7f03000d;
        public static final int quick_fragment=0x7f03000e;
    }
    public static final class menu {
        public static final int iplist_menu=0x7f090000;
        public static final int main_menu=0x7f090001;
        public static final int sess_menu=0x7f090002;
        public static final int set_menu=0x7f090003;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int app_versionName=0x7f070001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
