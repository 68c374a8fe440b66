package it.torlenix.os;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int WidgetSetupTheme = 2131689824;

        private style() {}
    }

    public static final class color {
        public static int kear_blue = 2131099705;
        public static int widget_accent = 2131099742;
        public static int widget_appointment = 2131099743;
        public static int widget_badge = 2131099744;
        public static int widget_badge_text = 2131099745;
        public static int widget_border = 2131099746;
        public static int widget_chat = 2131099747;
        public static int widget_event_surface = 2131099748;
        public static int widget_muted = 2131099749;
        public static int widget_other_day = 2131099750;
        public static int widget_outlook = 2131099751;
        public static int widget_report = 2131099752;
        public static int widget_subtle = 2131099753;
        public static int widget_surface = 2131099754;
        public static int widget_task = 2131099755;
        public static int widget_text = 2131099756;
        public static int widget_ticket = 2131099757;
        public static int widget_today = 2131099758;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623965;
        public static int asset_statements = 2131623966;
        public static int my_account = 2131623980;
        public static int my_areas = 2131623981;
        public static int widget_description = 2131623991;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int kear_widget_info = 2131820546;
        public static int shortcuts = 2131820547;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131230813;
        public static int launcher_foreground = 2131230815;
        public static int splash = 2131230829;
        public static int widget_background = 2131230833;
        public static int widget_cell = 2131230834;
        public static int widget_counter = 2131230835;
        public static int widget_event = 2131230836;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class array {
        public static int additional_trusted_origins = 2130903040;

        private array() {}
    }

    public static final class id {
        public static int day_first = 2131296336;
        public static int day_number = 2131296337;
        public static int day_root = 2131296338;
        public static int day_second = 2131296339;
        public static int item_day = 2131296361;
        public static int item_dot = 2131296362;
        public static int item_root = 2131296363;
        public static int item_subtitle = 2131296364;
        public static int item_time = 2131296365;
        public static int item_title = 2131296366;
        public static int week_root = 2131296452;
        public static int widget_account = 2131296453;
        public static int widget_calendar = 2131296454;
        public static int widget_count = 2131296455;
        public static int widget_empty = 2131296456;
        public static int widget_list = 2131296457;
        public static int widget_month = 2131296458;
        public static int widget_month_controls = 2131296459;
        public static int widget_next = 2131296460;
        public static int widget_open = 2131296461;
        public static int widget_previous = 2131296462;
        public static int widget_refresh = 2131296463;
        public static int widget_root = 2131296464;
        public static int widget_settings = 2131296465;
        public static int widget_status = 2131296466;
        public static int widget_title = 2131296467;

        private id() {}
    }

    public static final class layout {
        public static int kear_widget = 2131492897;
        public static int kear_widget_day = 2131492898;
        public static int kear_widget_item = 2131492899;
        public static int kear_widget_week = 2131492900;
        public static int kear_widget_weekdays = 2131492901;

        private layout() {}
    }
}
