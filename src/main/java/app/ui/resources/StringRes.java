/*
 * Holds named int identifiers under string names, as public static final constants with no methods
 * or state, in the same layout as the drawable table. Each value is a compile-time constant that
 * javac copies into callers, and values rise strictly in name order. The whole range, 2131492864
 * to 2131493028, lies above the highest value in DrawableRes, 2131165647, so no constant here
 * equals one from that table.
 */
package app.ui.resources;

public final class StringRes {
    /**
     * The first thirty-one constants take the consecutive values 2131492864 to 2131492894. Within
     * that run, abc_action_bar_home_description + k reaches the k-th following name, and for k =
     * 30 that is abc_toolbar_collapse_description.
     */
    public static final int abc_action_bar_home_description = 2131492864;
    public static final int abc_action_bar_home_description_format = 2131492865;
    public static final int abc_action_bar_home_subtitle_description_format = 2131492866;
    public static final int abc_action_bar_up_description = 2131492867;
    public static final int abc_action_menu_overflow_description = 2131492868;
    public static final int abc_action_mode_done = 2131492869;
    public static final int abc_activity_chooser_view_see_all = 2131492870;
    public static final int abc_activitychooserview_choose_application = 2131492871;
    public static final int abc_capital_off = 2131492872;
    public static final int abc_capital_on = 2131492873;
    public static final int abc_font_family_body_1_material = 2131492874;
    public static final int abc_font_family_body_2_material = 2131492875;
    public static final int abc_font_family_button_material = 2131492876;
    public static final int abc_font_family_caption_material = 2131492877;
    public static final int abc_font_family_display_1_material = 2131492878;
    public static final int abc_font_family_display_2_material = 2131492879;
    public static final int abc_font_family_display_3_material = 2131492880;
    public static final int abc_font_family_display_4_material = 2131492881;
    public static final int abc_font_family_headline_material = 2131492882;
    public static final int abc_font_family_menu_material = 2131492883;
    public static final int abc_font_family_subhead_material = 2131492884;
    public static final int abc_font_family_title_material = 2131492885;
    public static final int abc_search_hint = 2131492886;
    public static final int abc_searchview_description_clear = 2131492887;
    public static final int abc_searchview_description_query = 2131492888;
    public static final int abc_searchview_description_search = 2131492889;
    public static final int abc_searchview_description_submit = 2131492890;
    public static final int abc_searchview_description_voice = 2131492891;
    public static final int abc_shareactionprovider_share_with = 2131492892;
    public static final int abc_shareactionprovider_share_with_application = 2131492893;
    public static final int abc_toolbar_collapse_description = 2131492894;
    /**
     * The numbering jumps here from 2131492894 to 2131492983. It then runs without a break to
     * mr_user_route_category_name at 2131493003, twenty-one values in all, so offset arithmetic
     * must not cross from the group above into this one.
     */
    public static final int mr_button_content_description = 2131492983;
    public static final int mr_cast_button_connected = 2131492984;
    public static final int mr_cast_button_connecting = 2131492985;
    public static final int mr_cast_button_disconnected = 2131492986;
    public static final int mr_chooser_searching = 2131492987;
    public static final int mr_chooser_title = 2131492988;
    public static final int mr_controller_album_art = 2131492989;
    public static final int mr_controller_casting_screen = 2131492990;
    public static final int mr_controller_close_description = 2131492991;
    public static final int mr_controller_collapse_group = 2131492992;
    public static final int mr_controller_disconnect = 2131492993;
    public static final int mr_controller_expand_group = 2131492994;
    public static final int mr_controller_no_info_available = 2131492995;
    public static final int mr_controller_no_media_selected = 2131492996;
    public static final int mr_controller_pause = 2131492997;
    public static final int mr_controller_play = 2131492998;
    public static final int mr_controller_stop = 2131492999;
    public static final int mr_controller_stop_casting = 2131493000;
    public static final int mr_controller_volume_slider = 2131493001;
    public static final int mr_system_route_name = 2131493002;
    public static final int mr_user_route_category_name = 2131493003;
    /**
     * The last two values, 2131493023 and 2131493028, are not consecutive with each other or with
     * the group above, so each has to be read by its name.
     */
    public static final int search_menu_title = 2131493023;
    public static final int status_bar_notification_info_overflow = 2131493028;
}
