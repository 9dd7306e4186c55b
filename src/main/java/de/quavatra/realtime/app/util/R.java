package de.quavatra.realtime.app.util;

public final class R {
    public static final class color {
        public static final int divider = 2131820616;
        public static final int hint_text = 2131820621;
        public static final int light_gray_background = 2131820642;
        public static final int secondary_text = 2131820704;
        public static final int selector = 2131820709;
        public static final int text = 2131820716;
        public static final int touch_feedback = 2131820718;
        public static final int white_background = 2131820721;
    }

    public static final class dimen {
        public static final int avatar_size = 2131558513;
        public static final int body_1_text_size = 2131558514;
        public static final int body_2_text_size = 2131558515;
        public static final int caption_text_size = 2131558516;
        public static final int cards_content_padding = 2131558519;
        public static final int cards_padding = 2131558520;
        public static final int display_1_text_size = 2131558557;
        public static final int fab_bottom_padding = 2131558558;
        public static final int fab_right_padding = 2131558560;
        public static final int headline_text_size = 2131558561;
        public static final int icon_baseline = 2131558569;
        public static final int icon_in_avatar_padding = 2131558570;
        public static final int icon_in_map_pin_padding = 2131558571;
        public static final int icon_size = 2131558572;
        public static final int inline_icon_baseline = 2131558576;
        public static final int inline_icon_size = 2131558577;
        public static final int list_avatar_vertical_padding = 2131558581;
        public static final int list_avatar_vertical_single_line_padding = 2131558582;
        public static final int list_left_column_1_padding = 2131558583;
        public static final int list_left_column_2_padding = 2131558584;
        public static final int list_right_padding = 2131558585;
        public static final int list_start_spacer_vertical_padding = 2131558586;
        public static final int list_subheader_height = 2131558587;
        public static final int list_text_vertical_padding = 2131558588;
        public static final int list_text_vertical_padding_bottom = 2131558589;
        public static final int list_tile_avatar_single_line_height = 2131558590;
        public static final int list_tile_icon_single_line_height = 2131558591;
        public static final int list_tile_map_line_height = 2131558592;
        public static final int list_tile_single_line_height = 2131558593;
        public static final int list_tile_three_line_height = 2131558594;
        public static final int list_tile_two_line_height = 2131558595;
        public static final int list_vertical_padding = 2131558596;
        public static final int pearl_size = 2131558627;
        public static final int subhead_text_size = 2131558644;
        public static final int title_text_size = 2131558649;
        public static final int vehicle_marker_size = 2131558651;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837712;
        public static final int list_divider_material = 2130837801;
        public static final int list_divider_material_left_inset = 2130837802;
        public static final int list_selector_material_normal_animations = 2130837805;
        public static final int list_selector_material_short_animations = 2130837806;
        public static final int list_selector_transition_touch_material = 2130837807;
    }

    public static final class string {
        public static final int app_name = 2131361893;
        public static final int date_long = 2131362580;
        public static final int day_offset = 2131362581;
        public static final int distance_in_km_format = 2131362590;
        public static final int distance_in_m_format = 2131362591;
        public static final int due = 2131361973;
        public static final int minute_format = 2131362175;
        public static final int shift_time_by_n_days_format = 2131362661;
        public static final int time_period_day = 2131361876;
        public static final int time_period_day_short = 2131362666;
        public static final int time_period_days = 2131361877;
        public static final int time_period_hour = 2131361878;
        public static final int time_period_hour_short = 2131362667;
        public static final int time_period_hours = 2131361879;
        public static final int time_period_minute = 2131361880;
        public static final int time_period_minute_short = 2131362668;
        public static final int time_period_minutes = 2131361881;
        public static final int time_period_separator = 2131361882;
        public static final int time_period_separator_last = 2131361883;
        public static final int time_period_week_short = 2131362669;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131623948;
        public static final int AppTheme = 2131624117;
        public static final int MaterialListView = 2131624191;
        public static final int MaterialListView_LeftInset = 2131624192;
        public static final int MaterialListView_NoDivider = 2131624193;
        public static final int MaterialText = 2131624194;
        public static final int MaterialText_Body1 = 2131624195;
        public static final int MaterialText_Body1_Inverted = 2131624196;
        public static final int MaterialText_Body1_Secondary = 2131624197;
        public static final int MaterialText_Body2 = 2131623996;
        public static final int MaterialText_Body2_Inverted = 2131624198;
        public static final int MaterialText_Body2_Secondary = 2131624199;
        public static final int MaterialText_Caption = 2131624200;
        public static final int MaterialText_Caption_Inverted = 2131624201;
        public static final int MaterialText_Caption_Opaque = 2131624202;
        public static final int MaterialText_Display1 = 2131624203;
        public static final int MaterialText_Display1_Inverted = 2131624204;
        public static final int MaterialText_Headline = 2131624205;
        public static final int MaterialText_Headline_Inverted = 2131624207;
        public static final int MaterialText_Headline_Secondary = 2131624208;
        public static final int MaterialText_Subhead = 2131624209;
        public static final int MaterialText_Subhead_Inverted = 2131624211;
        public static final int MaterialText_Subhead_Secondary = 2131624212;
        public static final int MaterialText_Title = 2131623997;
        public static final int MaterialText_Title_Inverted = 2131624213;
        public static final int MaterialText_Title_Secondary = 2131624214;
    }

    public static final class layout {
        public static final int list_item_material_avatar_single_line = 2130968695;
        public static final int list_item_material_single_line = 2130968696;
    }

    public static final class id {
        public static final int titleTextView = 2131886343;
        public static final int avatarImageView = 2131886465;
        public static final int divider = 2131886451;
    }
}
