package com.dev.broadcaststudio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

    public static int ic_launcher_background = 2130837508;

    public static int launch_bg = 2130837509;

    public static int on_air_red = 2130837513;

    public static int studio_dark = 2130837516;
}

    public static final class drawable {
        private drawable() {}

    public static int ic_add = 2130968578;

    public static int ic_arrow_down = 2130968579;

    public static int ic_arrow_up = 2130968580;

    public static int ic_delete = 2130968587;

    public static int ic_eq = 2130968588;

    public static int ic_launcher_background = 2130968589;

    public static int ic_launcher_foreground = 2130968590;

    public static int ic_launcher_monochrome = 2130968591;

    public static int ic_library = 2130968592;

    public static int ic_lock = 2130968593;

    public static int ic_lock_open = 2130968594;

    public static int ic_mic = 2130968595;

    public static int ic_pause = 2130968596;

    public static int ic_play = 2130968597;

    public static int ic_radio = 2130968598;

    public static int ic_record = 2130968599;

    public static int ic_refresh = 2130968600;

    public static int ic_settings = 2130968601;

    public static int ic_skip_next = 2130968602;

    public static int ic_skip_previous = 2130968603;

    public static int ic_stat_radio = 2130968604;

    public static int ic_stop = 2130968605;

    public static int ic_tune = 2130968606;

    public static int ic_volume_off = 2130968607;

    public static int ic_volume_on = 2130968608;

    public static int logo_horizontal = 2130968610;

    public static int logo_stacked = 2130968611;

    public static int splash_background = 2130968625;

    public static int splash_icon_blank = 2130968626;
}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

    public static int action_stop = 2131296256;

    public static int app_name = 2131296258;

    public static int channel_desc = 2131296266;

    public static int channel_name = 2131296267;

    public static int notif_idle = 2131296333;

    public static int notif_on_air = 2131296334;
}

    public static final class style {
        private style() {}

    public static int Theme_RadioStudio = 2131361812;

    public static int Theme_RadioStudio_Starting = 2131361813;
}

    public static final class xml {
        private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int network_security_config = 2131492866;
}
}
