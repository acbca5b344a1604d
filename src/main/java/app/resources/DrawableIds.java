/*
 * Maps drawable resource names to fixed int identifiers, one public static final int field per
 * name, so other code can name a drawable by field rather than by raw number. The class has no
 * methods and no mutable state. Its only behaviour is the static initializer, which assigns the
 * four fields declared without a value. Names run in ASCII order, and values rise strictly with
 * them, including the four assigned late. The list therefore reads as a sorted table with gaps at
 * numbers no field uses.
 */
package app.resources;

/**
 * Every member is static, so an instance would carry nothing. The class declares no constructor,
 * so Java supplies a public no-argument one. Being final, it cannot be subclassed.
 */
public final class DrawableIds {

	// drawable resources begin
	public static final int abc_ab_share_pack_mtrl_alpha = 2131231043;
	public static final int abc_action_bar_item_background_material = 2131231044;
	public static final int abc_btn_borderless_material = 2131231045;
	public static final int abc_btn_check_material = 2131231046;
	public static final int abc_btn_check_material_anim = 2131231047;
	/**
	 * The digits at the end belong to the name and are never parsed by code. These two sit on the
	 * consecutive values 2131231048 and 2131231049.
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
	 * The suffixes 00001 and 00012 are far apart as text, but the values are adjacent (2131231056,
	 * 2131231057). Neighbouring numbers say nothing about the suffixes.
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
	 * The value jumps here from 2131231105 to 2131231108, and no field holds 2131231106 or
	 * 2131231107. A field's value cannot be computed from its position in this list.
	 */
	public static final int abc_switch_thumb_material = 2131231108;
	public static final int abc_switch_track_mtrl_alpha = 2131231109;
	public static final int abc_tab_indicator_material = 2131231110;
	public static final int abc_tab_indicator_mtrl_alpha = 2131231111;
	public static final int abc_text_cursor_material = 2131231112;
	/**
	 * Another gap: 2131231113 through 2131231115 are held by no field, between the cursor entry
	 * and this one.
	 */
	public static final int abc_textfield_activated_mtrl_alpha = 2131231116;
	public static final int abc_textfield_default_mtrl_alpha = 2131231117;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2131231118;
	public static final int abc_textfield_search_default_mtrl_alpha = 2131231119;
	public static final int abc_textfield_search_material = 2131231120;
	public static final int abc_vector_test = 2131231121;
	/**
	 * The run jumps from 2131231121 to 2131231181, leaving 59 numbers unused. The values are
	 * sorted, not dense.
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
	 * The jump from 2131231199 to 2131231402 is the widest gap in the table so far.
	 */
	public static final int ic_audiotrack_dark = 2131231402;
	public static final int ic_audiotrack_light = 2131231403;
	/**
	 * Its counterpart ic_unchecked_checkbox sits much later, at 2131231785. Paired names are not
	 * placed next to each other, because ordering follows the full name.
	 */
	public static final int ic_checked_checkbox = 2131231436;
	public static final int ic_dialog_close_dark = 2131231487;
	public static final int ic_dialog_close_light = 2131231488;
	/**
	 * The sixteen collapse names 00 to 15 take one unbroken run from 2131231513. Suffix n holds
	 * 2131231513 + n, so 15 gives 2131231528. Nothing here computes that sum, and it holds only
	 * while no field in the run is added or removed.
	 */
	public static final int ic_group_collapse_00 = 2131231513;
	public static final int ic_group_collapse_01 = 2131231514;
	public static final int ic_group_collapse_02 = 2131231515;
	public static final int ic_group_collapse_03 = 2131231516;
	public static final int ic_group_collapse_04 = 2131231517;
	public static final int ic_group_collapse_05 = 2131231518;
	public static final int ic_group_collapse_06 = 2131231519;
	public static final int ic_group_collapse_07 = 2131231520;
	public static final int ic_group_collapse_08 = 2131231521;
	public static final int ic_group_collapse_09 = 2131231522;
	public static final int ic_group_collapse_10 = 2131231523;
	public static final int ic_group_collapse_11 = 2131231524;
	public static final int ic_group_collapse_12 = 2131231525;
	public static final int ic_group_collapse_13 = 2131231526;
	public static final int ic_group_collapse_14 = 2131231527;
	public static final int ic_group_collapse_15 = 2131231528;
	/**
	 * The expand run begins at 2131231529, right after collapse 15. Suffix n holds 2131231529 + n,
	 * so 08 gives 2131231537.
	 */
	public static final int ic_group_expand_00 = 2131231529;
	public static final int ic_group_expand_01 = 2131231530;
	public static final int ic_group_expand_02 = 2131231531;
	public static final int ic_group_expand_03 = 2131231532;
	public static final int ic_group_expand_04 = 2131231533;
	public static final int ic_group_expand_05 = 2131231534;
	public static final int ic_group_expand_06 = 2131231535;
	public static final int ic_group_expand_07 = 2131231536;
	public static final int ic_group_expand_08 = 2131231537;
	public static final int ic_group_expand_09 = 2131231538;
	public static final int ic_group_expand_10 = 2131231539;
	public static final int ic_group_expand_11 = 2131231540;
	public static final int ic_group_expand_12 = 2131231541;
	public static final int ic_group_expand_13 = 2131231542;
	public static final int ic_group_expand_14 = 2131231543;
	public static final int ic_group_expand_15 = 2131231544;
	/**
	 * Dark and light pairs sit on adjacent values. Here the dark one is odd (2131231583), while in
	 * the ic_mr_button runs below it is even. Parity does not tell dark from light.
	 */
	public static final int ic_media_pause_dark = 2131231583;
	public static final int ic_media_pause_light = 2131231584;
	public static final int ic_media_play_dark = 2131231585;
	public static final int ic_media_play_light = 2131231586;
	public static final int ic_media_stop_dark = 2131231587;
	public static final int ic_media_stop_light = 2131231588;
	/**
	 * The connected names alternate dark then light over 31 suffixes, 00 to 30, giving 62 values.
	 * For suffix n, dark is 2131231594 + 2n and light is one more. Suffix 07 gives 2131231608 and
	 * 2131231609, and the run ends at 2131231655.
	 */
	public static final int ic_mr_button_connected_00_dark = 2131231594;
	public static final int ic_mr_button_connected_00_light = 2131231595;
	public static final int ic_mr_button_connected_01_dark = 2131231596;
	public static final int ic_mr_button_connected_01_light = 2131231597;
	public static final int ic_mr_button_connected_02_dark = 2131231598;
	public static final int ic_mr_button_connected_02_light = 2131231599;
	public static final int ic_mr_button_connected_03_dark = 2131231600;
	public static final int ic_mr_button_connected_03_light = 2131231601;
	public static final int ic_mr_button_connected_04_dark = 2131231602;
	public static final int ic_mr_button_connected_04_light = 2131231603;
	public static final int ic_mr_button_connected_05_dark = 2131231604;
	public static final int ic_mr_button_connected_05_light = 2131231605;
	public static final int ic_mr_button_connected_06_dark = 2131231606;
	public static final int ic_mr_button_connected_06_light = 2131231607;
	public static final int ic_mr_button_connected_07_dark = 2131231608;
	public static final int ic_mr_button_connected_07_light = 2131231609;
	public static final int ic_mr_button_connected_08_dark = 2131231610;
	public static final int ic_mr_button_connected_08_light = 2131231611;
	public static final int ic_mr_button_connected_09_dark = 2131231612;
	public static final int ic_mr_button_connected_09_light = 2131231613;
	public static final int ic_mr_button_connected_10_dark = 2131231614;
	public static final int ic_mr_button_connected_10_light = 2131231615;
	public static final int ic_mr_button_connected_11_dark = 2131231616;
	public static final int ic_mr_button_connected_11_light = 2131231617;
	public static final int ic_mr_button_connected_12_dark = 2131231618;
	public static final int ic_mr_button_connected_12_light = 2131231619;
	public static final int ic_mr_button_connected_13_dark = 2131231620;
	public static final int ic_mr_button_connected_13_light = 2131231621;
	public static final int ic_mr_button_connected_14_dark = 2131231622;
	public static final int ic_mr_button_connected_14_light = 2131231623;
	public static final int ic_mr_button_connected_15_dark = 2131231624;
	public static final int ic_mr_button_connected_15_light = 2131231625;
	public static final int ic_mr_button_connected_16_dark = 2131231626;
	public static final int ic_mr_button_connected_16_light = 2131231627;
	public static final int ic_mr_button_connected_17_dark = 2131231628;
	public static final int ic_mr_button_connected_17_light = 2131231629;
	public static final int ic_mr_button_connected_18_dark = 2131231630;
	public static final int ic_mr_button_connected_18_light = 2131231631;
	public static final int ic_mr_button_connected_19_dark = 2131231632;
	public static final int ic_mr_button_connected_19_light = 2131231633;
	public static final int ic_mr_button_connected_20_dark = 2131231634;
	public static final int ic_mr_button_connected_20_light = 2131231635;
	public static final int ic_mr_button_connected_21_dark = 2131231636;
	public static final int ic_mr_button_connected_21_light = 2131231637;
	public static final int ic_mr_button_connected_22_dark = 2131231638;
	public static final int ic_mr_button_connected_22_light = 2131231639;
	public static final int ic_mr_button_connected_23_dark = 2131231640;
	public static final int ic_mr_button_connected_23_light = 2131231641;
	public static final int ic_mr_button_connected_24_dark = 2131231642;
	public static final int ic_mr_button_connected_24_light = 2131231643;
	public static final int ic_mr_button_connected_25_dark = 2131231644;
	public static final int ic_mr_button_connected_25_light = 2131231645;
	public static final int ic_mr_button_connected_26_dark = 2131231646;
	public static final int ic_mr_button_connected_26_light = 2131231647;
	public static final int ic_mr_button_connected_27_dark = 2131231648;
	public static final int ic_mr_button_connected_27_light = 2131231649;
	public static final int ic_mr_button_connected_28_dark = 2131231650;
	public static final int ic_mr_button_connected_28_light = 2131231651;
	public static final int ic_mr_button_connected_29_dark = 2131231652;
	public static final int ic_mr_button_connected_29_light = 2131231653;
	public static final int ic_mr_button_connected_30_dark = 2131231654;
	public static final int ic_mr_button_connected_30_light = 2131231655;
	/**
	 * The connecting run starts at 2131231656, directly after connected_30_light, with the same
	 * alternation. Dark for suffix n is 2131231656 + 2n, so 30 gives 2131231716 and its light
	 * partner 2131231717.
	 */
	public static final int ic_mr_button_connecting_00_dark = 2131231656;
	public static final int ic_mr_button_connecting_00_light = 2131231657;
	public static final int ic_mr_button_connecting_01_dark = 2131231658;
	public static final int ic_mr_button_connecting_01_light = 2131231659;
	public static final int ic_mr_button_connecting_02_dark = 2131231660;
	public static final int ic_mr_button_connecting_02_light = 2131231661;
	public static final int ic_mr_button_connecting_03_dark = 2131231662;
	public static final int ic_mr_button_connecting_03_light = 2131231663;
	public static final int ic_mr_button_connecting_04_dark = 2131231664;
	public static final int ic_mr_button_connecting_04_light = 2131231665;
	public static final int ic_mr_button_connecting_05_dark = 2131231666;
	public static final int ic_mr_button_connecting_05_light = 2131231667;
	public static final int ic_mr_button_connecting_06_dark = 2131231668;
	public static final int ic_mr_button_connecting_06_light = 2131231669;
	public static final int ic_mr_button_connecting_07_dark = 2131231670;
	public static final int ic_mr_button_connecting_07_light = 2131231671;
	public static final int ic_mr_button_connecting_08_dark = 2131231672;
	public static final int ic_mr_button_connecting_08_light = 2131231673;
	public static final int ic_mr_button_connecting_09_dark = 2131231674;
	public static final int ic_mr_button_connecting_09_light = 2131231675;
	public static final int ic_mr_button_connecting_10_dark = 2131231676;
	public static final int ic_mr_button_connecting_10_light = 2131231677;
	public static final int ic_mr_button_connecting_11_dark = 2131231678;
	public static final int ic_mr_button_connecting_11_light = 2131231679;
	public static final int ic_mr_button_connecting_12_dark = 2131231680;
	public static final int ic_mr_button_connecting_12_light = 2131231681;
	public static final int ic_mr_button_connecting_13_dark = 2131231682;
	public static final int ic_mr_button_connecting_13_light = 2131231683;
	public static final int ic_mr_button_connecting_14_dark = 2131231684;
	public static final int ic_mr_button_connecting_14_light = 2131231685;
	public static final int ic_mr_button_connecting_15_dark = 2131231686;
	public static final int ic_mr_button_connecting_15_light = 2131231687;
	public static final int ic_mr_button_connecting_16_dark = 2131231688;
	public static final int ic_mr_button_connecting_16_light = 2131231689;
	public static final int ic_mr_button_connecting_17_dark = 2131231690;
	public static final int ic_mr_button_connecting_17_light = 2131231691;
	public static final int ic_mr_button_connecting_18_dark = 2131231692;
	public static final int ic_mr_button_connecting_18_light = 2131231693;
	public static final int ic_mr_button_connecting_19_dark = 2131231694;
	public static final int ic_mr_button_connecting_19_light = 2131231695;
	public static final int ic_mr_button_connecting_20_dark = 2131231696;
	public static final int ic_mr_button_connecting_20_light = 2131231697;
	public static final int ic_mr_button_connecting_21_dark = 2131231698;
	public static final int ic_mr_button_connecting_21_light = 2131231699;
	public static final int ic_mr_button_connecting_22_dark = 2131231700;
	public static final int ic_mr_button_connecting_22_light = 2131231701;
	public static final int ic_mr_button_connecting_23_dark = 2131231702;
	public static final int ic_mr_button_connecting_23_light = 2131231703;
	public static final int ic_mr_button_connecting_24_dark = 2131231704;
	public static final int ic_mr_button_connecting_24_light = 2131231705;
	public static final int ic_mr_button_connecting_25_dark = 2131231706;
	public static final int ic_mr_button_connecting_25_light = 2131231707;
	public static final int ic_mr_button_connecting_26_dark = 2131231708;
	public static final int ic_mr_button_connecting_26_light = 2131231709;
	public static final int ic_mr_button_connecting_27_dark = 2131231710;
	public static final int ic_mr_button_connecting_27_light = 2131231711;
	public static final int ic_mr_button_connecting_28_dark = 2131231712;
	public static final int ic_mr_button_connecting_28_light = 2131231713;
	public static final int ic_mr_button_connecting_29_dark = 2131231714;
	public static final int ic_mr_button_connecting_29_light = 2131231715;
	public static final int ic_mr_button_connecting_30_dark = 2131231716;
	public static final int ic_mr_button_connecting_30_light = 2131231717;
	/**
	 * These plain, unsuffixed entries resume at 2131231718, directly after the last connecting
	 * frame.
	 */
	public static final int ic_mr_button_disabled_dark = 2131231718;
	public static final int ic_mr_button_disabled_light = 2131231719;
	public static final int ic_mr_button_disconnected_dark = 2131231720;
	public static final int ic_mr_button_disconnected_light = 2131231721;
	public static final int ic_mr_button_grey = 2131231722;
	/**
	 * Values jump from 2131231722 to 2131231785 here, then run almost unbroken through the vol
	 * entries.
	 */
	public static final int ic_unchecked_checkbox = 2131231785;
	public static final int ic_vol_mute = 2131231792;
	public static final int ic_vol_type_speaker_dark = 2131231793;
	public static final int ic_vol_type_speaker_group_dark = 2131231794;
	public static final int ic_vol_type_speaker_group_light = 2131231795;
	public static final int ic_vol_type_speaker_light = 2131231796;
	public static final int ic_vol_type_tv_dark = 2131231797;
	public static final int ic_vol_type_tv_light = 2131231798;
	public static final int ic_vol_unmute = 2131231799;
	/**
	 * A gap of 199 numbers separates 2131231799 from this entry at 2131231999.
	 */
	public static final int mr_button_connected_dark = 2131231999;
	public static final int mr_button_connected_light = 2131232000;
	public static final int mr_button_connecting_dark = 2131232001;
	public static final int mr_button_connecting_light = 2131232002;
	public static final int mr_button_dark = 2131232003;
	public static final int mr_button_dark_static = 2131232004;
	public static final int mr_button_light = 2131232005;
	public static final int mr_button_light_static = 2131232006;
	/**
	 * Declared with no initializer, this is a blank final that the static block must assign
	 * exactly once. It is not a constant expression, so it cannot be a switch case label or an
	 * annotation value. Other classes read it at runtime instead of copying a number at compile
	 * time.
	 */
	public static final int mr_cast_checkbox;
	public static final int mr_cast_group_seekbar_track = 2131232008;
	/**
	 * Same blank-final pattern as mr_cast_checkbox. Its value 2131232009 falls between the two
	 * seekbar track entries, keeping the order ascending.
	 */
	public static final int mr_cast_mute_button;
	public static final int mr_cast_route_seekbar_track = 2131232010;
	public static final int mr_cast_stop = 2131232011;
	public static final int mr_cast_thumb = 2131232012;
	public static final int mr_dialog_close_dark = 2131232013;
	public static final int mr_dialog_close_light = 2131232014;
	public static final int mr_dialog_material_background_dark = 2131232015;
	public static final int mr_dialog_material_background_light = 2131232016;
	/**
	 * This and the next field are blank finals set to 2131232017 and 2131232018. Those are the two
	 * numbers between the light dialog background and the dark media pause entry.
	 */
	public static final int mr_group_collapse;
	public static final int mr_group_expand;
	public static final int mr_media_pause_dark = 2131232019;
	public static final int mr_media_pause_light = 2131232020;
	public static final int mr_media_play_dark = 2131232021;
	public static final int mr_media_play_light = 2131232022;
	public static final int mr_media_stop_dark = 2131232023;
	public static final int mr_media_stop_light = 2131232024;
	public static final int mr_vol_type_audiotrack_dark = 2131232025;
	public static final int mr_vol_type_audiotrack_light = 2131232026;
	/**
	 * The values skip from 2131232026 to 2131232041, leaving fourteen numbers unused.
	 */
	public static final int notification_action_background = 2131232041;
	public static final int notification_bg = 2131232042;
	/**
	 * 2131232043 is held by no field, so notification_bg and this entry are not adjacent despite
	 * following each other.
	 */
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
	 * The two tooltip entries end the table at 2131232096. That leaves 16251551 values below
	 * Integer.MAX_VALUE, so every value fits in an int.
	 */
	public static final int tooltip_frame_dark = 2131232095;
	public static final int tooltip_frame_light = 2131232096;
	// drawable resources end

	static {
		// Runs once, when the class is initialized, after the literal fields are set. The compiler
		// requires each blank final to be assigned exactly once on this path, so a missing or
		// repeated assignment fails to compile. Reading any of these four fields from another
		// class first triggers that initialization, so the read gets the assigned number, not
		// zero.
		mr_cast_checkbox = 2131232007;
		mr_cast_mute_button = 2131232009;
		// These two values are consecutive, matching the adjacent declarations of
		// mr_group_collapse and mr_group_expand.
		mr_group_collapse = 2131232017;
		mr_group_expand = 2131232018;
	}

}
