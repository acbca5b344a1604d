/*
 * Declares one public static final int per drawable entry, mapping each name to a fixed identifier
 * that callers use instead of a literal. There are no methods and no mutable state. Each field is
 * a compile-time constant, so its value is inlined into the classes that read it, and they must be
 * recompiled after any change. The values rise strictly in declaration order, which makes each one
 * unique and keeps them all above the animation identifiers in the same package.
 */
package app.resource;

public final class DrawableRes {
	/**
	 * The first value, 2131231043, is 393486 above the last animation identifier, 2130837557, so
	 * the two classes never share a number and a single switch may use constants from both as case
	 * labels.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2131231043;
	public static final int abc_action_bar_item_background_material = 2131231044;
	public static final int abc_btn_borderless_material = 2131231045;
	public static final int abc_btn_check_material = 2131231046;
	public static final int abc_btn_check_material_anim = 2131231047;
	/**
	 * Only the 000 and 015 suffixes are declared, and they sit at consecutive values 2131231048
	 * and 2131231049, so the digits in a name are not an offset from any base value.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2131231048;
	public static final int abc_btn_check_to_on_mtrl_015 = 2131231049;
	public static final int abc_btn_colored_material = 2131231050;
	public static final int abc_btn_default_mtrl_shape = 2131231051;
	public static final int abc_btn_radio_material = 2131231052;
	public static final int abc_btn_radio_material_anim = 2131231053;
	public static final int abc_btn_radio_to_on_mtrl_000 = 2131231054;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2131231055;
	/**
	 * Likewise 00001 and 00012 sit at 2131231056 and 2131231057, one apart despite the different
	 * suffixes.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2131231056;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2131231057;
	public static final int abc_cab_background_internal_bg = 2131231058;
	public static final int abc_cab_background_top_material = 2131231059;
	public static final int abc_cab_background_top_mtrl_alpha = 2131231060;
	public static final int abc_control_background_material = 2131231061;
	public static final int abc_dialog_material_background = 2131231062;
	public static final int abc_edit_text_material = 2131231063;
	public static final int abc_ic_ab_back_material = 2131231064;
	public static final int abc_ic_arrow_drop_right_black_24dp = 2131231065;
	public static final int abc_ic_clear_material = 2131231066;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 2131231067;
	public static final int abc_ic_go_search_api_material = 2131231068;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131231069;
	public static final int abc_ic_menu_cut_mtrl_alpha = 2131231070;
	public static final int abc_ic_menu_overflow_material = 2131231071;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131231072;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 2131231073;
	public static final int abc_ic_menu_share_mtrl_alpha = 2131231074;
	public static final int abc_ic_search_api_material = 2131231075;
	public static final int abc_ic_voice_search_api_material = 2131231076;
	public static final int abc_item_background_holo_dark = 2131231077;
	public static final int abc_item_background_holo_light = 2131231078;
	public static final int abc_list_divider_material = 2131231079;
	public static final int abc_list_divider_mtrl_alpha = 2131231080;
	public static final int abc_list_focused_holo = 2131231081;
	public static final int abc_list_longpressed_holo = 2131231082;
	public static final int abc_list_pressed_holo_dark = 2131231083;
	public static final int abc_list_pressed_holo_light = 2131231084;
	public static final int abc_list_selector_background_transition_holo_dark = 2131231085;
	public static final int abc_list_selector_background_transition_holo_light = 2131231086;
	public static final int abc_list_selector_disabled_holo_dark = 2131231087;
	public static final int abc_list_selector_disabled_holo_light = 2131231088;
	public static final int abc_list_selector_holo_dark = 2131231089;
	public static final int abc_list_selector_holo_light = 2131231090;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 2131231091;
	public static final int abc_popup_background_mtrl_mult = 2131231092;
	public static final int abc_ratingbar_indicator_material = 2131231093;
	public static final int abc_ratingbar_material = 2131231094;
	public static final int abc_ratingbar_small_material = 2131231095;
	public static final int abc_scrubber_control_off_mtrl_alpha = 2131231096;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131231097;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131231098;
	public static final int abc_scrubber_primary_mtrl_alpha = 2131231099;
	public static final int abc_scrubber_track_mtrl_alpha = 2131231100;
	public static final int abc_seekbar_thumb_material = 2131231101;
	public static final int abc_seekbar_tick_mark_material = 2131231102;
	public static final int abc_seekbar_track_material = 2131231103;
	public static final int abc_spinner_mtrl_am_alpha = 2131231104;
	public static final int abc_spinner_textfield_background_material = 2131231105;
	/**
	 * Two values are skipped before this field, 2131231106 and 2131231107, so the sequence cannot
	 * be walked by incrementing from the first identifier.
	 */
	public static final int abc_switch_thumb_material = 2131231108;
	public static final int abc_switch_track_mtrl_alpha = 2131231109;
	public static final int abc_tab_indicator_material = 2131231110;
	public static final int abc_tab_indicator_mtrl_alpha = 2131231111;
	public static final int abc_text_cursor_material = 2131231112;
	/**
	 * After 2131231112 the next value is 2131231116, which leaves 2131231113 through 2131231115
	 * unassigned in this class.
	 */
	public static final int abc_textfield_activated_mtrl_alpha = 2131231116;
	public static final int abc_textfield_default_mtrl_alpha = 2131231117;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2131231118;
	public static final int abc_textfield_search_default_mtrl_alpha = 2131231119;
	public static final int abc_textfield_search_material = 2131231120;
	public static final int abc_vector_test = 2131231121;
	/**
	 * The value jumps from 2131231121 to 2131231153, a step of 32, so treating the block as a
	 * dense index range would hit 31 values that have no field behind them.
	 */
	public static final int avd_hide_password = 2131231153;
	public static final int avd_show_password = 2131231154;
	/**
	 * The four checkbox fields are consecutive, 2131231181 through 2131231184, as are the four
	 * radio fields from 2131231196 to 2131231199, but the two runs are 12 apart.
	 */
	public static final int btn_checkbox_checked_mtrl = 2131231181;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231182;
	public static final int btn_checkbox_unchecked_mtrl = 2131231183;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231184;
	public static final int btn_radio_off_mtrl = 2131231196;
	public static final int btn_radio_off_to_on_mtrl_animation = 2131231197;
	public static final int btn_radio_on_mtrl = 2131231198;
	public static final int btn_radio_on_to_off_mtrl_animation = 2131231199;
	/**
	 * This run starts at 2131231232, 33 past the last radio value, and covers five consecutive
	 * values up to 2131231236.
	 */
	public static final int design_fab_background = 2131231232;
	public static final int design_ic_visibility = 2131231233;
	public static final int design_ic_visibility_off = 2131231234;
	public static final int design_password_eye = 2131231235;
	public static final int design_snackbar_background = 2131231236;
	/**
	 * The largest steps in the class start here: 2131231236 to 2131231440 is 204, and the next
	 * field follows 122 later at 2131231562.
	 */
	public static final int ic_clock_black_24dp = 2131231440;
	public static final int ic_keyboard_black_24dp = 2131231562;
	public static final int ic_m3_chip_check = 2131231579;
	public static final int ic_m3_chip_checked_circle = 2131231580;
	public static final int ic_m3_chip_close = 2131231581;
	/**
	 * The step from 2131231581 to 2131231723 skips 141 values, after which the next four fields
	 * are again consecutive.
	 */
	public static final int ic_mtrl_checked_circle = 2131231723;
	public static final int ic_mtrl_chip_checked_black = 2131231724;
	public static final int ic_mtrl_chip_checked_circle = 2131231725;
	public static final int ic_mtrl_chip_close_circle = 2131231726;
	/**
	 * The m3_ fields run from 2131231978 to 2131231985 without a break, while the material_ fields
	 * after them start at 2131231987, so 2131231986 has no field here.
	 */
	public static final int m3_appbar_background = 2131231978;
	public static final int m3_popupmenu_background_overlay = 2131231979;
	public static final int m3_radiobutton_ripple = 2131231980;
	public static final int m3_selection_control_ripple = 2131231981;
	public static final int m3_tabs_background = 2131231982;
	public static final int m3_tabs_line_indicator = 2131231983;
	public static final int m3_tabs_rounded_line_indicator = 2131231984;
	public static final int m3_tabs_transparent_background = 2131231985;
	public static final int material_cursor_drawable = 2131231987;
	public static final int material_ic_calendar_black_24dp = 2131231988;
	public static final int material_ic_clear_black_24dp = 2131231989;
	public static final int material_ic_edit_black_24dp = 2131231990;
	public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231991;
	public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231992;
	public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231993;
	public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231994;
	public static final int material_ic_menu_arrow_down_black_24dp = 2131231995;
	public static final int material_ic_menu_arrow_up_black_24dp = 2131231996;
	/**
	 * The mtrl_ fields cover ten consecutive values, 2131232027 through 2131232036.
	 */
	public static final int mtrl_dialog_background = 2131232027;
	public static final int mtrl_dropdown_arrow = 2131232028;
	public static final int mtrl_ic_arrow_drop_down = 2131232029;
	public static final int mtrl_ic_arrow_drop_up = 2131232030;
	public static final int mtrl_ic_cancel = 2131232031;
	public static final int mtrl_ic_error = 2131232032;
	public static final int mtrl_navigation_bar_item_background = 2131232033;
	public static final int mtrl_popupmenu_background = 2131232034;
	public static final int mtrl_popupmenu_background_overlay = 2131232035;
	public static final int mtrl_tabs_default_indicator = 2131232036;
	public static final int navigation_empty_icon = 2131232039;
	/**
	 * Values 2131232040 and 2131232043 have no field, so the notification fields split into a run
	 * of two and a run of ten ending at 2131232053.
	 */
	public static final int notification_action_background = 2131232041;
	public static final int notification_bg = 2131232042;
	public static final int notification_bg_low = 2131232044;
	public static final int notification_bg_low_normal = 2131232045;
	public static final int notification_bg_low_pressed = 2131232046;
	public static final int notification_bg_normal = 2131232047;
	public static final int notification_bg_normal_pressed = 2131232048;
	public static final int notification_icon_background = 2131232049;
	public static final int notification_template_icon_bg = 2131232050;
	public static final int notification_template_icon_low_bg = 2131232051;
	public static final int notification_tile_bg = 2131232052;
	public static final int notify_panel_notification_icon_bg = 2131232053;
	/**
	 * After 2131232053 the next value is 2131232091, a step of 38.
	 */
	public static final int test_custom_background = 2131232091;
	public static final int tooltip_frame_dark = 2131232095;
	/**
	 * The last and largest value, 2131232096, is 16251551 below Integer.MAX_VALUE, so every
	 * literal in the class fits in a positive int.
	 */
	public static final int tooltip_frame_light = 2131232096;
}
