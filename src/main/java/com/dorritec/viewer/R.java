package com.dorritec.viewer;

public final class R 
{
    public static final class attr 
    {
    }
    public static final class drawable 
    {
        public static final int border=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int newitem=0x7f020003;
        public static final int oldlogo=0x7f020004;
        public static final int unkown_image=0x7f020005;
    }
    public static final class id 
    {
        public static final int Instructions=0x7f060007;
        public static final int LinearLayout01=0x7f060009;
        public static final int LinearLayout02=0x7f06000c;
        public static final int MainLogo=0x7f060006;
        public static final int PoweredBy=0x7f06000d;
        public static final int RelativeLayout01=0x7f060004;
        public static final int ResetButton=0x7f06000b;
        public static final int SteamField=0x7f060008;
        public static final int SteamIDField=0x7f060005;
        public static final int SubmitButton=0x7f06000a;
        public static final int dialogimage=0x7f060002;
        public static final int dialoglayout=0x7f060001;
        public static final int dialogtext=0x7f060003;
        public static final int gridview=0x7f060000;
        public static final int refresh=0x7f06000e;
    }
    public static final class layout 
    {
        public static final int backpack=0x7f030000;
        public static final int itemdialog=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu 
    {
        public static final int backpackmenu=0x7f050000;
    }
    public static final class string 
    {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
