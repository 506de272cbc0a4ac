package com.google.android.material;

/**
 * Holds integer identifiers for drawable resources, one public static final int per name. Every
 * value shares the 0x7f08 high bits, and the values rise with the alphabetical order of the names,
 * so each identifier is distinct within this class. Treat them as handles to pass to resource
 * lookups, not as indexes or counts.
 */
public final class R$drawable {
  /**
   * A field initialized with a literal like this is a compile-time constant, so code compiled
   * against this class keeps its own copy of the number. Changing a value here has no effect on
   * that code until it is recompiled too.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080065;
  
  public static final int abc_action_bar_item_background_material = 0x7f080066;
  
  public static final int abc_btn_borderless_material = 0x7f080067;
  
  public static final int abc_btn_check_material = 0x7f080068;
  
  public static final int abc_btn_check_material_anim = 0x7f080069;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08006a;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08006b;
  
  public static final int abc_btn_colored_material = 0x7f08006c;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f08006d;
  
  public static final int abc_btn_radio_material = 0x7f08006e;
  
  public static final int abc_btn_radio_material_anim = 0x7f08006f;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080070;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080071;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080072;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080073;
  
  public static final int abc_cab_background_internal_bg = 0x7f080074;
  
  public static final int abc_cab_background_top_material = 0x7f080075;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080076;
  
  public static final int abc_control_background_material = 0x7f080077;
  
  public static final int abc_dialog_material_background = 0x7f080078;
  
  public static final int abc_edit_text_material = 0x7f080079;
  
  public static final int abc_ic_ab_back_material = 0x7f08007a;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08007b;
  
  public static final int abc_ic_clear_material = 0x7f08007c;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08007d;
  
  public static final int abc_ic_go_search_api_material = 0x7f08007e;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08007f;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080080;
  
  public static final int abc_ic_menu_overflow_material = 0x7f080081;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080082;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080083;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080084;
  
  public static final int abc_ic_search_api_material = 0x7f080085;
  
  public static final int abc_ic_voice_search_api_material = 0x7f080086;
  
  public static final int abc_item_background_holo_dark = 0x7f080087;
  
  public static final int abc_item_background_holo_light = 0x7f080088;
  
  public static final int abc_list_divider_material = 0x7f080089;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f08008a;
  
  public static final int abc_list_focused_holo = 0x7f08008b;
  
  public static final int abc_list_longpressed_holo = 0x7f08008c;
  
  public static final int abc_list_pressed_holo_dark = 0x7f08008d;
  
  public static final int abc_list_pressed_holo_light = 0x7f08008e;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08008f;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080090;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080091;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f080092;
  
  public static final int abc_list_selector_holo_dark = 0x7f080093;
  
  public static final int abc_list_selector_holo_light = 0x7f080094;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080095;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f080096;
  
  public static final int abc_ratingbar_indicator_material = 0x7f080097;
  
  public static final int abc_ratingbar_material = 0x7f080098;
  
  public static final int abc_ratingbar_small_material = 0x7f080099;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08009a;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08009b;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08009c;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08009d;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08009e;
  
  public static final int abc_seekbar_thumb_material = 0x7f08009f;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f0800a0;
  
  public static final int abc_seekbar_track_material = 0x7f0800a1;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f0800a2;
  
  public static final int abc_spinner_textfield_background_material = 0x7f0800a3;
  
  /**
   * The numbers are not contiguous: this one comes directly after 0x7f0800a3 above. Never work out
   * an identifier by adding an offset to a neighbouring one; always refer to it by name.
   */
  public static final int abc_switch_thumb_material = 0x7f0800a6;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f0800a7;
  
  public static final int abc_tab_indicator_material = 0x7f0800a8;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f0800a9;
  
  public static final int abc_text_cursor_material = 0x7f0800aa;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f0800ae;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f0800af;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f0800b0;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f0800b1;
  
  public static final int abc_textfield_search_material = 0x7f0800b2;
  
  public static final int abc_vector_test = 0x7f0800b3;
  
  public static final int avd_hide_password = 0x7f0800bf;
  
  public static final int avd_show_password = 0x7f0800c0;
  
  public static final int btn_checkbox_checked_mtrl = 0x7f0800d6;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800d7;
  
  public static final int btn_checkbox_unchecked_mtrl = 0x7f0800d8;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800d9;
  
  public static final int btn_radio_off_mtrl = 0x7f0800da;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800db;
  
  public static final int btn_radio_on_mtrl = 0x7f0800dc;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800dd;
  
  public static final int design_fab_background = 0x7f0800ec;
  
  public static final int design_ic_visibility = 0x7f0800ed;
  
  public static final int design_ic_visibility_off = 0x7f0800ee;
  
  /**
   * This is a blank final whose value, 0x7f0800ef, is set in the static block below. Adding an
   * initializer here as well would not compile.
   */
  public static final int design_password_eye;
  
  public static final int design_snackbar_background = 0x7f0800f0;
  
  public static final int ic_clock_black_24dp = 0x7f0801fb;
  
  public static final int ic_keyboard_black_24dp = 0x7f08020a;
  
  public static final int ic_m3_chip_check = 0x7f08020d;
  
  public static final int ic_m3_chip_checked_circle = 0x7f08020e;
  
  public static final int ic_m3_chip_close = 0x7f08020f;
  
  public static final int ic_mtrl_checked_circle = 0x7f080212;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f080213;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f080214;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f080215;
  
  public static final int m3_appbar_background = 0x7f08023c;
  
  public static final int m3_popupmenu_background_overlay = 0x7f08023d;
  
  public static final int m3_radiobutton_ripple = 0x7f08023e;
  
  public static final int m3_selection_control_ripple = 0x7f08023f;
  
  public static final int m3_tabs_background = 0x7f080240;
  
  public static final int m3_tabs_line_indicator = 0x7f080241;
  
  public static final int m3_tabs_rounded_line_indicator = 0x7f080242;
  
  public static final int m3_tabs_transparent_background = 0x7f080243;
  
  public static final int material_cursor_drawable = 0x7f080244;
  
  public static final int material_ic_calendar_black_24dp;
  
  public static final int material_ic_clear_black_24dp = 0x7f080246;
  
  public static final int material_ic_edit_black_24dp;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080248;
  
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080249;
  
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08024a;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f08024b;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08024c;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f08024d;
  
  public static final int mtrl_dialog_background = 0x7f08024f;
  
  public static final int mtrl_dropdown_arrow;
  
  public static final int mtrl_ic_arrow_drop_down;
  
  public static final int mtrl_ic_arrow_drop_up = 0x7f080252;
  
  public static final int mtrl_ic_cancel;
  
  public static final int mtrl_ic_error = 0x7f080254;
  
  public static final int mtrl_navigation_bar_item_background;
  
  public static final int mtrl_popupmenu_background = 0x7f080256;
  
  public static final int mtrl_popupmenu_background_overlay = 0x7f080257;
  
  public static final int mtrl_tabs_default_indicator = 0x7f080258;
  
  public static final int navigation_empty_icon;
  
  public static final int notification_action_background = 0x7f08025b;
  
  public static final int notification_bg = 0x7f08025c;
  
  public static final int notification_bg_low = 0x7f08025d;
  
  public static final int notification_bg_low_normal = 0x7f08025e;
  
  public static final int notification_bg_low_pressed = 0x7f08025f;
  
  public static final int notification_bg_normal = 0x7f080260;
  
  public static final int notification_bg_normal_pressed = 0x7f080261;
  
  public static final int notification_icon_background = 0x7f080262;
  
  public static final int notification_template_icon_bg = 0x7f080263;
  
  public static final int notification_template_icon_low_bg = 0x7f080264;
  
  public static final int notification_tile_bg = 0x7f080265;
  
  public static final int notify_panel_notification_icon_bg = 0x7f080266;
  
  public static final int test_custom_background = 0x7f0802ca;
  
  public static final int tooltip_frame_dark = 0x7f0802cd;
  
  public static final int tooltip_frame_light = 0x7f0802ce;
  
  static {
    // These eight fields get their values here, during class initialization, rather than where
    // they are declared. Because of that they are not compile-time constants. Other classes read
    // them at run time instead of copying the number in, and they cannot be used as case labels in
    // a switch. Java requires each of them to be assigned exactly once; leaving one unassigned or
    // assigning it twice will not compile.
    design_password_eye = 0x7f0800ef;
    material_ic_calendar_black_24dp = 0x7f080245;
    material_ic_edit_black_24dp = 0x7f080247;
    mtrl_dropdown_arrow = 0x7f080250;
    mtrl_ic_arrow_drop_down = 0x7f080251;
    mtrl_ic_cancel = 0x7f080253;
    mtrl_navigation_bar_item_background = 0x7f080255;
    navigation_empty_icon = 0x7f08025a;
  }
  
  /**
   * The constructor is private and empty so the class cannot be instantiated. It serves only as a
   * namespace for the constants.
   */
  private R$drawable() {}
}
