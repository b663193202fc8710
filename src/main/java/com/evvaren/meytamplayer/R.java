package com.evvaren.meytamplayer;

public final class R {
    private R() {}
    public static final class animator {
        private animator() {}
        public static int btn_press_anim = 0x7f020000;
    }
    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int orange = 0x7f0603a2;
        public static int white = 0x7f0603b9;
    }
    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 0x7f0700b5;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_avatar_circle = 0x7f080079;
        public static int bg_gradient = 0x7f08007a;
        public static int bg_initial_circle = 0x7f08007b;
        public static int bg_profile_normal = 0x7f08007c;
        public static int bg_profile_selected = 0x7f08007d;
        public static int btn_bg = 0x7f08007e;
        public static int btn_gradient = 0x7f080083;
        public static int channel_circle = 0x7f080088;
        public static int circle_bg = 0x7f080089;
        public static int focus_selector = 0x7f0800e0;
        public static int ic_fullscreen = 0x7f0800ec;
        public static int ic_launcher_background = 0x7f0800ee;
        public static int ic_person = 0x7f0800f7;
        public static int input_bg = 0x7f0800f9;
        public static int item_channel_focus = 0x7f0800fa;
        public static int profile_circle = 0x7f080144;
    }
    public static final class id {
        private id() {}
        public static int action_settings = 0x7f0a0044;
        public static int btnLogin = 0x7f0a006b;
        public static int btnLogout = 0x7f0a006c;
        public static int btnOpenDrawer = 0x7f0a006d;
        public static int cardLogout = 0x7f0a0072;
        public static int drawer_layout = 0x7f0a00b2;
        public static int etSearch = 0x7f0a00c3;
        public static int imgProfile = 0x7f0a0127;
        public static int loading = 0x7f0a013d;
        public static int logo = 0x7f0a013f;
        public static int overlay = 0x7f0a01aa;
        public static int pass = 0x7f0a01b2;
        public static int playerView = 0x7f0a01b9;
        public static int progressBar = 0x7f0a01be;
        public static int recyclerChannels = 0x7f0a01c4;
        public static int recyclerProfiles = 0x7f0a01c5;
        public static int recyclerSideMenu = 0x7f0a01c6;
        public static int search = 0x7f0a01db;
        public static int sideMenuContainer = 0x7f0a01ef;
        public static int txtChannel = 0x7f0a0248;
        public static int txtChannelName = 0x7f0a0249;
        public static int txtName = 0x7f0a024a;
        public static int txtStatus = 0x7f0a024b;
        public static int txtTitle = 0x7f0a024c;
        public static int user = 0x7f0a0252;
    }
    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;
        public static int activity_player = 0x7f0d001e;
        public static int activity_profiles = 0x7f0d001f;
        public static int item_channel = 0x7f0d003c;
        public static int item_profile = 0x7f0d003d;
    }
    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0f0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_monochrome = 0x7f100002;
        public static int ic_launcher_round = 0x7f100003;
    }
    public static final class raw {
        private raw() {}
        public static int adi_registration = 0x7f120000;
    }
    public static final class string {
        private string() {}
        public static int action_settings = 0x7f13001b;
        public static int app_name = 0x7f13001d;
        public static int first_fragment_label = 0x7f130069;
        public static int lorem_ipsum = 0x7f13006d;
        public static int next = 0x7f1300db;
        public static int previous = 0x7f1300e1;
        public static int second_fragment_label = 0x7f1300e6;
        public static int txtTitle = 0x7f1300ea;
    }
    public static final class style {
        private style() {}
        public static int Theme_EvvarenPlayer = 0x7f1402d8;
        public static int Theme_Player_Fullscreen = 0x7f1402d9;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f160000;
        public static int data_extraction_rules = 0x7f160001;
        public static int file_paths = 0x7f160002;
    }
}
