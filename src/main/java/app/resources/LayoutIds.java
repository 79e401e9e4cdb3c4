/*
 * Holds named int identifiers for layout resources, one public static final field per layout,
 * built the same way as the drawable table. Some fields are constants given in their declarations
 * and the rest are blank finals set by the static initializer. Every value shares the high half
 * 0x7F0B, and the values rise with the sorted order of the names.
 */
package app.resources;

/** Layout Resources */
public final class LayoutIds {

    /**
     * Blank final assigned 0x7F0B0000 in the static block. Because it is not a constant
     * expression, callers read it at run time and cannot use it as a switch case label.
     */
    public static final int abc_action_bar_title_item;
    /**
     * A compile-time constant, so javac copies the value into callers, which must be recompiled if
     * it changes. It sits at 0x7F0B0001, between the static-block values 0x7F0B0000 and
     * 0x7F0B0002.
     */
    public static final int abc_action_bar_up_container                = 0x7F0B0001;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar                        = 0x7F0B0004;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view                  = 0x7F0B0006;
    public static final int abc_activity_chooser_view_list_item        = 0x7F0B0007;
    public static final int abc_alert_dialog_button_bar_material       = 0x7F0B0008;
    public static final int abc_alert_dialog_material                  = 0x7F0B0009;
    public static final int abc_alert_dialog_title_material            = 0x7F0B000A;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include                 = 0x7F0B0014;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material                 = 0x7F0B001A;
    public static final int abc_tooltip;
    /**
     * Fields from here down to select_dialog_singlechoice_material are declared constants whose
     * values rise with the names, starting at 0x7F0B001E.
     */
    public static final int custom_dialog                              = 0x7F0B001E;
    public static final int notification_action                        = 0x7F0B004E;
    public static final int notification_action_tombstone              = 0x7F0B004F;
    public static final int notification_template_custom_big           = 0x7F0B0050;
    public static final int notification_template_icon_group           = 0x7F0B0051;
    public static final int notification_template_part_chronometer     = 0x7F0B0052;
    public static final int notification_template_part_time            = 0x7F0B0053;
    public static final int select_dialog_item_material                = 0x7F0B0054;
    public static final int select_dialog_multichoice_material         = 0x7F0B0055;
    public static final int select_dialog_singlechoice_material        = 0x7F0B0056;
    /**
     * The only field after the constant run that is set in the static block, to 0x7F0B0058, which
     * is above every other value in the class.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Runs once during class initialization. Each blank final must be assigned exactly once,
        // or javac rejects the class. No assignment reads another field, so reordering the lines
        // would not change any value.
        abc_action_bar_title_item                  = 0x7F0B0000;
        abc_action_menu_item_layout                = 0x7F0B0002;
        abc_action_menu_layout                     = 0x7F0B0003;
        abc_action_mode_close_item_material        = 0x7F0B0005;
        abc_cascading_menu_item_layout             = 0x7F0B000B;
        abc_dialog_title_material                  = 0x7F0B000C;
        abc_expanded_menu_layout                   = 0x7F0B000D;
        abc_list_menu_item_checkbox                = 0x7F0B000E;
        abc_list_menu_item_icon                    = 0x7F0B000F;
        abc_list_menu_item_layout                  = 0x7F0B0010;
        abc_list_menu_item_radio                   = 0x7F0B0011;
        abc_popup_menu_header_item_layout          = 0x7F0B0012;
        abc_popup_menu_item_layout                 = 0x7F0B0013;
        abc_screen_simple                          = 0x7F0B0015;
        abc_screen_simple_overlay_action_mode      = 0x7F0B0016;
        abc_screen_toolbar                         = 0x7F0B0017;
        abc_search_dropdown_item_icons_2line       = 0x7F0B0018;
        abc_search_view                            = 0x7F0B0019;
        // 0x7F0B001B follows abc_select_dialog_material (0x7F0B001A). Across both groups, the
        // values from 0x7F0B0000 to 0x7F0B001B appear once each, with no repeats.
        abc_tooltip                                = 0x7F0B001B;
        support_simple_spinner_dropdown_item       = 0x7F0B0058;
    }

}
