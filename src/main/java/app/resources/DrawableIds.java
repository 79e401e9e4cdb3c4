/*
 * Holds named int identifiers for drawable resources, one public static final field per resource,
 * so other code can name a drawable instead of writing a raw number. Nothing is computed: some
 * fields get their value in the declaration and the rest are blank finals filled once by the
 * static initializer when the class is first initialized. Every value shares the high half 0x7F07,
 * and across both groups the low half rises by one in step with the sorted order of the names.
 */
package app.resources;

/** Drawables Resources. */
public final class DrawableIds {

    /**
     * Declared without a value, so this is a blank final that the static block must assign exactly
     * once; javac rejects the class if any such field is left unassigned or is assigned twice.
     * Because the field is not a constant expression, it cannot be a switch case label or an
     * annotation value, and callers read it at run time, which first triggers initialization of
     * this class.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * A field initialized in its declaration is a compile-time constant, so javac copies
     * 0x7F070008 into each class that reads it. Editing this value without recompiling those
     * callers leaves them holding the old number, while the blank finals set in the static block
     * are read live.
     */
    public static final int abc_action_bar_item_background_material    = 0x7F070008;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * Values from both groups interleave. For example, abc_btn_check_material_anim gets 0x7F07000B
     * in the static block, so this field takes the next value, 0x7F07000C, and the field below
     * takes 0x7F07000D. Inserting a name out of order would break the one-to-one match between
     * sorted position and value.
     */
    public static final int abc_btn_check_to_on_mtrl_000               = 0x7F07000C;
    public static final int abc_btn_check_to_on_mtrl_015               = 0x7F07000D;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000               = 0x7F070012;
    public static final int abc_btn_radio_to_on_mtrl_015               = 0x7F070013;
    public static final int abc_btn_switch_to_on_mtrl_00001            = 0x7F070014;
    public static final int abc_btn_switch_to_on_mtrl_00012            = 0x7F070015;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    public static final int abc_control_background_material            = 0x7F070019;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    /**
     * 0x7F07001D falls between 0x7F07001C, set for abc_ic_ab_back_material in the static block,
     * and 0x7F07001E on the next line.
     */
    public static final int abc_ic_arrow_drop_right_black_24dp         = 0x7F07001D;
    public static final int abc_ic_clear_material                      = 0x7F07001E;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material              = 0x7F070020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material              = 0x7F070023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material                 = 0x7F070027;
    public static final int abc_ic_star_black_16dp                     = 0x7F070028;
    public static final int abc_ic_star_black_36dp                     = 0x7F070029;
    public static final int abc_ic_star_black_48dp                     = 0x7F07002A;
    public static final int abc_ic_star_half_black_16dp                = 0x7F07002B;
    public static final int abc_ic_star_half_black_36dp                = 0x7F07002C;
    public static final int abc_ic_star_half_black_48dp                = 0x7F07002D;
    public static final int abc_ic_voice_search_api_material           = 0x7F07002E;
    public static final int abc_item_background_holo_dark              = 0x7F07002F;
    public static final int abc_item_background_holo_light             = 0x7F070030;
    public static final int abc_list_divider_material                  = 0x7F070031;
    public static final int abc_list_divider_mtrl_alpha;
    /**
     * 0x7F070033 follows 0x7F070032, which the static block gives to abc_list_divider_mtrl_alpha
     * declared just above, so the declaration order still mirrors the value order even where the
     * two groups alternate line by line.
     */
    public static final int abc_list_focused_holo                      = 0x7F070033;
    public static final int abc_list_longpressed_holo                  = 0x7F070034;
    public static final int abc_list_pressed_holo_dark                 = 0x7F070035;
    public static final int abc_list_pressed_holo_light                = 0x7F070036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F070037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7F070038;
    public static final int abc_list_selector_disabled_holo_dark       = 0x7F070039;
    public static final int abc_list_selector_disabled_holo_light      = 0x7F07003A;
    public static final int abc_list_selector_holo_dark                = 0x7F07003B;
    public static final int abc_list_selector_holo_light               = 0x7F07003C;
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    /**
     * The five scrubber fields run from 0x7F070042 to 0x7F070046 in a single block, directly after
     * abc_ratingbar_small_material (0x7F070041) and before abc_seekbar_thumb_material
     * (0x7F070047), both set in the static block.
     */
    public static final int abc_scrubber_control_off_mtrl_alpha        = 0x7F070042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000   = 0x7F070043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005   = 0x7F070044;
    public static final int abc_scrubber_primary_mtrl_alpha            = 0x7F070045;
    public static final int abc_scrubber_track_mtrl_alpha              = 0x7F070046;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    /**
     * Only this tab indicator entry is a compile-time constant; abc_tab_indicator_material just
     * above gets 0x7F07004E in the static block, one below this value.
     */
    public static final int abc_tab_indicator_mtrl_alpha               = 0x7F07004F;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * 0x7F07005C directly follows 0x7F07005B, the last value the static block assigns. Together,
     * the two groups cover every value from 0x7F070007 to 0x7F07005C with no repeats.
     */
    public static final int abc_vector_test                            = 0x7F07005C;
    /**
     * Fields from here to the end all get their values in their declarations, so every one of them
     * is a compile-time constant that callers inline. The values keep rising with the names, from
     * 0x7F070061 up to 0x7F0700A0.
     */
    public static final int btn_checkbox_checked_mtrl                  = 0x7F070061;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F070062;
    public static final int btn_checkbox_unchecked_mtrl                = 0x7F070063;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F070064;
    public static final int btn_radio_off_mtrl                         = 0x7F070065;
    public static final int btn_radio_off_to_on_mtrl_animation         = 0x7F070066;
    public static final int btn_radio_on_mtrl                          = 0x7F070067;
    public static final int btn_radio_on_to_off_mtrl_animation         = 0x7F070068;
    /**
     * The notification fields take consecutive values from 0x7F070092 to 0x7F07009D, in the same
     * order as the names.
     */
    public static final int notification_action_background             = 0x7F070092;
    public static final int notification_bg                            = 0x7F070093;
    public static final int notification_bg_low                        = 0x7F070094;
    public static final int notification_bg_low_normal                 = 0x7F070095;
    public static final int notification_bg_low_pressed                = 0x7F070096;
    public static final int notification_bg_normal                     = 0x7F070097;
    public static final int notification_bg_normal_pressed             = 0x7F070098;
    public static final int notification_icon_background               = 0x7F070099;
    public static final int notification_template_icon_bg              = 0x7F07009A;
    public static final int notification_template_icon_low_bg          = 0x7F07009B;
    public static final int notification_tile_bg                       = 0x7F07009C;
    public static final int notify_panel_notification_icon_bg          = 0x7F07009D;
    public static final int tooltip_frame_dark                         = 0x7F07009F;
    public static final int tooltip_frame_light                        = 0x7F0700A0;

    static {
        // The JVM runs this block once, during class initialization and before any blank final can
        // be read. No statement here reads another field, so the order of the assignments does not
        // affect the result. Each value must keep the sorted slot of its name, for example
        // 0x7F070007 here, just below abc_action_bar_item_background_material at 0x7F070008.
        abc_ab_share_pack_mtrl_alpha               = 0x7F070007;
        abc_btn_borderless_material                = 0x7F070009;
        abc_btn_check_material                     = 0x7F07000A;
        abc_btn_check_material_anim                = 0x7F07000B;
        abc_btn_colored_material                   = 0x7F07000E;
        abc_btn_default_mtrl_shape                 = 0x7F07000F;
        abc_btn_radio_material                     = 0x7F070010;
        abc_btn_radio_material_anim                = 0x7F070011;
        abc_cab_background_internal_bg             = 0x7F070016;
        abc_cab_background_top_material            = 0x7F070017;
        abc_cab_background_top_mtrl_alpha          = 0x7F070018;
        abc_dialog_material_background             = 0x7F07001A;
        abc_edit_text_material                     = 0x7F07001B;
        abc_ic_ab_back_material                    = 0x7F07001C;
        abc_ic_commit_search_api_mtrl_alpha        = 0x7F07001F;
        abc_ic_menu_copy_mtrl_am_alpha             = 0x7F070021;
        abc_ic_menu_cut_mtrl_alpha                 = 0x7F070022;
        abc_ic_menu_paste_mtrl_am_alpha            = 0x7F070024;
        abc_ic_menu_selectall_mtrl_alpha           = 0x7F070025;
        abc_ic_menu_share_mtrl_alpha               = 0x7F070026;
        // 0x7F070032 fills the slot between abc_list_divider_material (0x7F070031) and
        // abc_list_focused_holo (0x7F070033), which are both constants declared above.
        abc_list_divider_mtrl_alpha                = 0x7F070032;
        abc_menu_hardkey_panel_mtrl_mult           = 0x7F07003D;
        abc_popup_background_mtrl_mult             = 0x7F07003E;
        abc_ratingbar_indicator_material           = 0x7F07003F;
        abc_ratingbar_material                     = 0x7F070040;
        abc_ratingbar_small_material               = 0x7F070041;
        abc_seekbar_thumb_material                 = 0x7F070047;
        abc_seekbar_tick_mark_material             = 0x7F070048;
        abc_seekbar_track_material                 = 0x7F070049;
        abc_spinner_mtrl_am_alpha                  = 0x7F07004A;
        abc_spinner_textfield_background_material  = 0x7F07004B;
        abc_switch_thumb_material                  = 0x7F07004C;
        abc_switch_track_mtrl_alpha                = 0x7F07004D;
        // Assigned 0x7F07004E so that abc_tab_indicator_mtrl_alpha, declared with 0x7F07004F,
        // stays one above it.
        abc_tab_indicator_material                 = 0x7F07004E;
        abc_text_cursor_material                   = 0x7F070050;
        abc_text_select_handle_left_mtrl_dark      = 0x7F070051;
        abc_text_select_handle_left_mtrl_light     = 0x7F070052;
        abc_text_select_handle_middle_mtrl_dark    = 0x7F070053;
        abc_text_select_handle_middle_mtrl_light   = 0x7F070054;
        abc_text_select_handle_right_mtrl_dark     = 0x7F070055;
        abc_text_select_handle_right_mtrl_light    = 0x7F070056;
        abc_textfield_activated_mtrl_alpha         = 0x7F070057;
        abc_textfield_default_mtrl_alpha           = 0x7F070058;
        abc_textfield_search_activated_mtrl_alpha  = 0x7F070059;
        abc_textfield_search_default_mtrl_alpha    = 0x7F07005A;
        // Last assignment in the block. 0x7F07005B sits one below abc_vector_test (0x7F07005C), so
        // the next sorted name after this one must take 0x7F07005C.
        abc_textfield_search_material              = 0x7F07005B;
    }

}
