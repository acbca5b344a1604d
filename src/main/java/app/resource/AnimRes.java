/*
 * Declares one public static final int per animation entry, giving each name a fixed identifier
 * that other code uses instead of a raw number. The class holds no state and no methods. The
 * fields are compile-time constants, so the compiler copies their values into every class that
 * reads them, and a changed value only takes effect once those classes are recompiled.
 */
package app.resource;

public final class AnimRes {
	public static final int design_appbar_state_list_animator = 2130837504;
	public static final int design_fab_hide_motion_spec = 2130837505;
	public static final int design_fab_show_motion_spec = 2130837506;
	/**
	 * The values rise in declaration order but are not contiguous: 2130837506 jumps to 2130837535,
	 * skipping 28 numbers, so no identifier can be derived from another by adding an offset.
	 */
	public static final int linear_indeterminate_line1_head_interpolator = 2130837535;
	public static final int linear_indeterminate_line1_tail_interpolator = 2130837536;
	public static final int linear_indeterminate_line2_head_interpolator = 2130837537;
	public static final int linear_indeterminate_line2_tail_interpolator = 2130837538;
	public static final int m3_btn_elevated_btn_state_list_anim = 2130837539;
	public static final int m3_btn_state_list_anim = 2130837540;
	public static final int m3_card_elevated_state_list_anim = 2130837541;
	public static final int m3_card_state_list_anim = 2130837542;
	public static final int m3_chip_state_list_anim = 2130837543;
	public static final int m3_elevated_chip_state_list_anim = 2130837544;
	public static final int mtrl_btn_state_list_anim = 2130837545;
	public static final int mtrl_btn_unelevated_state_list_anim = 2130837546;
	public static final int mtrl_card_state_list_anim = 2130837547;
	public static final int mtrl_chip_state_list_anim = 2130837548;
	public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837549;
	public static final int mtrl_extended_fab_change_size_expand_motion_spec = 2130837550;
	public static final int mtrl_extended_fab_hide_motion_spec = 2130837551;
	public static final int mtrl_extended_fab_show_motion_spec = 2130837552;
	public static final int mtrl_extended_fab_state_list_animator = 2130837553;
	public static final int mtrl_fab_hide_motion_spec = 2130837554;
	public static final int mtrl_fab_show_motion_spec = 2130837555;
	public static final int mtrl_fab_transformation_sheet_collapse_spec = 2130837556;
	public static final int mtrl_fab_transformation_sheet_expand_spec = 2130837557;
}
