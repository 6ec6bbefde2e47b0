package top.bradaro.nav;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int btn_bg = 2131034153;
        public static int btn_border = 2131034154;
        public static int bad = 2131034146;
        public static int warn = 2131034223;
        public static int ok = 2131034194;
        public static int panel_bg = 2131034195;
        public static int panel_border = 2131034196;
        public static int nav_bar = 2131034187;
        public static int nav_bar_deep = 2131034188;
        public static int nav_text = 2131034189;
        public static int nav_text_dim = 2131034190;
        public static int nav_text_dimmer = 2131034191;
        public static int turn_card_top = 2131034222;
        public static int turn_card_bottom = 2131034221;
        public static int lane_bg = 2131034169;
        public static int lane_border = 2131034170;
        public static int lane_rec_bottom = 2131034173;
        public static int lane_rec_top = 2131034174;
        public static int lane_idle_bg = 2131034171;
        public static int lane_idle_icon = 2131034172;
        public static int prog_bg = 2131034205;
        public static int prog_fill = 2131034206;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn = 2131165263;
        public static int bg_nav_top = 2131165267;
        public static int bg_turn_card = 2131165269;
        public static int bg_lane_bar = 2131165264;
        public static int bg_lane_cell = 2131165265;
        public static int bg_lane_cell_rec = 2131165266;
        public static int bg_progress = 2131165268;
        public static int ic_car = 2131165287;
        public static int ic_turn_straight = 2131165308;
        public static int ic_turn_left = 2131165301;
        public static int ic_turn_slight_left = 2131165306;
        public static int ic_turn_right = 2131165304;
        public static int ic_turn_slight_right = 2131165307;
        public static int ic_turn_uturn = 2131165309;
        public static int ic_turn_roundabout = 2131165305;
        public static int ic_turn_merge_left = 2131165302;
        public static int ic_turn_merge_right = 2131165303;
        public static int ic_turn_depart = 2131165300;
        public static int ic_turn_arrive = 2131165299;
        public static int ic_ui_chat = 2131165310;
        public static int ic_ui_volume_off = 2131165316;
        public static int ic_ui_volume_on = 2131165317;
        public static int ic_ui_close = 2131165311;
        public static int ic_ui_target = 2131165315;
        public static int ic_ui_compass = 2131165312;
        public static int ic_ui_expand = 2131165313;
        public static int ic_ui_mic = 2131165314;
        public static int ic_lane_straight = 2131165292;
        public static int ic_lane_left = 2131165288;
        public static int ic_lane_slight_left = 2131165290;
        public static int ic_lane_right = 2131165289;
        public static int ic_lane_slight_right = 2131165291;
        public static int ic_lane_uturn = 2131165293;
        public static int ic_launcher = 2131165294;
    }

    public static final class id {
        private id() {}
        public static int root = 2131230857;
        public static int map = 2131230836;
        public static int searchPanel = 2131230862;
        public static int etSearch = 2131230813;
        public static int btnSearch = 2131230788;
        public static int btnVoice = 2131230790;
        public static int btnExit = 2131230785;
        public static int btnSelfCheck = 2131230789;
        public static int btnLocate = 2131230786;
        public static int btnRecenter = 2131230787;
        public static int lvResults = 2131230835;
        public static int tvState = 2131230919;
        public static int tvToast = 2131230920;
        public static int resultsWrap = 2131230854;
        public static int tvNext = 2131230915;
        public static int navPanel = 2131230840;
        public static int ivTurn = 2131230828;
        public static int tvDist = 2131230912;
        public static int tvUnit = 2131230921;
        public static int tvAction = 2131230910;
        public static int tvRoad = 2131230917;
        public static int laneBar = 2131230829;
        public static int laneCells = 2131230830;
        public static int tvLaneWord = 2131230914;
        public static int tvSpeed = 2131230918;
        public static int tvEta = 2131230913;
        public static int tvRemain = 2131230916;
        public static int tvArrive = 2131230911;
        public static int prog = 2131230850;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492894;
    }
}
