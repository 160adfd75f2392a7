/*
 * Holds int identifiers for user-visible strings as static constants, one per string key, so code
 * can pass a key's number to a lookup instead of the text itself. The class has no behavior: most
 * fields are compile-time constants that the compiler copies into each caller, while four are set
 * when the class initializes and are read from it at run time.
 */
package app.strings;

/**
 * Final and holding only static fields, so it serves purely as a namespace for the identifiers.
 */
public final class StringResources
{
    /**
     * Values rise with the alphabetical order of the names, from 2131558406 here to 2131558584 at
     * the end; numbers in between, such as 2131558433 to 2131558437, belong to no field in this
     * class.
     */
    public static final int abc_action_bar_home_description = 2131558406;
    public static final int abc_action_bar_up_description = 2131558407;
    public static final int abc_action_menu_overflow_description = 2131558408;
    public static final int abc_action_mode_done = 2131558409;
    public static final int abc_activity_chooser_view_see_all = 2131558410;
    public static final int abc_activitychooserview_choose_application = 2131558411;
    public static final int abc_capital_off = 2131558412;
    public static final int abc_capital_on = 2131558413;
    public static final int abc_menu_alt_shortcut_label = 2131558414;
    public static final int abc_menu_ctrl_shortcut_label = 2131558415;
    public static final int abc_menu_delete_shortcut_label = 2131558416;
    public static final int abc_menu_enter_shortcut_label = 2131558417;
    public static final int abc_menu_function_shortcut_label = 2131558418;
    public static final int abc_menu_meta_shortcut_label = 2131558419;
    public static final int abc_menu_shift_shortcut_label = 2131558420;
    public static final int abc_menu_space_shortcut_label = 2131558421;
    public static final int abc_menu_sym_shortcut_label = 2131558422;
    public static final int abc_prepend_shortcut_label = 2131558423;
    public static final int abc_search_hint = 2131558424;
    public static final int abc_searchview_description_clear = 2131558425;
    public static final int abc_searchview_description_query = 2131558426;
    public static final int abc_searchview_description_search = 2131558427;
    public static final int abc_searchview_description_submit = 2131558428;
    public static final int abc_searchview_description_voice = 2131558429;
    public static final int abc_shareactionprovider_share_with = 2131558430;
    public static final int abc_shareactionprovider_share_with_application = 2131558431;
    public static final int abc_toolbar_collapse_description = 2131558432;
    /**
     * Distinct from gamehelper_app_misconfigured (2131558491), so the two names refer to different
     * entries despite the shared suffix; the same holds for license_failed, sign_in_failed and
     * unknown_error.
     */
    public static final int app_misconfigured = 2131558438;
    public static final int common_google_play_services_enable_button = 2131558449;
    public static final int common_google_play_services_enable_text = 2131558450;
    public static final int common_google_play_services_enable_title = 2131558451;
    public static final int common_google_play_services_install_button = 2131558452;
    public static final int common_google_play_services_install_text = 2131558453;
    public static final int common_google_play_services_install_title = 2131558454;
    public static final int common_google_play_services_notification_channel_name = 2131558455;
    public static final int common_google_play_services_notification_ticker = 2131558456;
    public static final int common_google_play_services_unknown_issue = 2131558457;
    public static final int common_google_play_services_unsupported_text = 2131558458;
    public static final int common_google_play_services_update_button = 2131558459;
    public static final int common_google_play_services_update_text = 2131558460;
    public static final int common_google_play_services_update_title = 2131558461;
    public static final int common_google_play_services_updating_text = 2131558462;
    public static final int common_google_play_services_wear_update_text = 2131558463;
    public static final int common_open_on_phone = 2131558464;
    public static final int common_signin_button_text = 2131558465;
    public static final int common_signin_button_text_long = 2131558466;
    /**
     * Blank finals: the four gamehelper fields have no initializer here, and Java requires the
     * static block below to assign each exactly once.
     */
    public static final int gamehelper_app_misconfigured;
    public static final int gamehelper_license_failed;
    public static final int gamehelper_sign_in_failed;
    public static final int gamehelper_unknown_error;
    /**
     * Inlined into callers at compile time, so changing this number reaches code compiled against
     * the old value only after that code is recompiled.
     */
    public static final int license_failed = 2131558512;
    public static final int search_menu_title = 2131558565;
    public static final int sign_in_failed = 2131558569;
    public static final int status_bar_notification_info_overflow = 2131558578;
    public static final int unknown_error = 2131558584;

    // Assigned at class initialization, so these are not compile-time constants
    static
    {
        // Being runtime assignments, these fields are read from the class when used and cannot
        // serve as switch case labels, which need constant expressions.
        gamehelper_app_misconfigured = 2131558491;
        gamehelper_license_failed = 2131558492;
        gamehelper_sign_in_failed = 2131558493;
        gamehelper_unknown_error = 2131558494;
    }
}
