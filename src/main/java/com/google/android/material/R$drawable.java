/*
 * Maps drawable resource names to the int identifiers that the Android resource system uses to
 * find each drawable, with one public static final int per name. Other code reads a field and
 * passes its value to a resource lookup; nothing here runs or holds mutable state. Every field is
 * a compile-time constant set from a literal, so javac copies the value into each class that reads
 * it, and a changed value only reaches those callers once they are recompiled. The values rise
 * strictly in the same alphabetical order as the names, so no two fields share a value.
 */
package com.google.android.material;

/**
 * Final, so it cannot be subclassed; it has no methods or instance fields and serves only as a
 * holder for the static constants below.
 */
public final class R$drawable {
    /**
     * Each value is a positive int near 2131230729 and should be treated as an opaque key: compare
     * it only for equality with another identifier or pass it to a resource lookup.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230729;
    /**
     * This entry is one above the previous one (2131230729 to 2131230730), but that step of one
     * does not hold across the whole class.
     */
    public static final int abc_action_bar_item_background_material = 2131230730;
    public static final int abc_btn_borderless_material = 2131230731;
    public static final int abc_btn_check_material = 2131230732;
    public static final int abc_btn_check_material_anim = 2131230733;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230734;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230735;
    public static final int abc_btn_colored_material = 2131230736;
    public static final int abc_btn_default_mtrl_shape = 2131230737;
    public static final int abc_btn_radio_material = 2131230738;
    public static final int abc_btn_radio_material_anim = 2131230739;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230740;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230741;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230742;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230743;
    public static final int abc_cab_background_internal_bg = 2131230744;
    public static final int abc_cab_background_top_material = 2131230745;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230746;
    public static final int abc_control_background_material = 2131230747;
    public static final int abc_dialog_material_background = 2131230748;
    public static final int abc_edit_text_material = 2131230749;
    public static final int abc_ic_ab_back_material = 2131230750;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230751;
    public static final int abc_ic_clear_material = 2131230752;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230753;
    public static final int abc_ic_go_search_api_material = 2131230754;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230755;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230756;
    public static final int abc_ic_menu_overflow_material = 2131230757;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230758;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230759;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230760;
    public static final int abc_ic_search_api_material = 2131230761;
    public static final int abc_ic_voice_search_api_material = 2131230762;
    public static final int abc_item_background_holo_dark = 2131230763;
    public static final int abc_item_background_holo_light = 2131230764;
    public static final int abc_list_divider_material = 2131230765;
    public static final int abc_list_divider_mtrl_alpha = 2131230766;
    public static final int abc_list_focused_holo = 2131230767;
    public static final int abc_list_longpressed_holo = 2131230768;
    public static final int abc_list_pressed_holo_dark = 2131230769;
    public static final int abc_list_pressed_holo_light = 2131230770;
    /**
     * Because these fields are constant expressions, a switch over a drawable id may use the field
     * names directly as case labels, and javac rejects two labels that resolve to the same value.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
    public static final int abc_list_selector_background_transition_holo_light = 2131230772;
    public static final int abc_list_selector_disabled_holo_dark = 2131230773;
    public static final int abc_list_selector_disabled_holo_light = 2131230774;
    public static final int abc_list_selector_holo_dark = 2131230775;
    public static final int abc_list_selector_holo_light = 2131230776;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
    public static final int abc_popup_background_mtrl_mult = 2131230778;
    public static final int abc_ratingbar_indicator_material = 2131230779;
    public static final int abc_ratingbar_material = 2131230780;
    public static final int abc_ratingbar_small_material = 2131230781;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
    public static final int abc_seekbar_thumb_material = 2131230787;
    public static final int abc_seekbar_tick_mark_material = 2131230788;
    public static final int abc_seekbar_track_material = 2131230789;
    public static final int abc_spinner_mtrl_am_alpha = 2131230790;
    public static final int abc_spinner_textfield_background_material = 2131230791;
    /**
     * The value jumps from 2131230791 on the previous line to 2131230794 here, a step of three. An
     * identifier therefore cannot be derived by adding an offset to a neighbour, and each one must
     * be referenced by its field name.
     */
    public static final int abc_switch_thumb_material = 2131230794;
    public static final int abc_switch_track_mtrl_alpha = 2131230795;
    public static final int abc_tab_indicator_material = 2131230796;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
    public static final int abc_text_cursor_material = 2131230798;
    /**
     * Another larger step, from 2131230798 to 2131230802. The ascending order still holds, so a
     * binary search over these values in declaration order would work, but arithmetic between
     * entries would not.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230802;
    public static final int abc_textfield_default_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230804;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230805;
    public static final int abc_textfield_search_material = 2131230806;
    public static final int abc_vector_test = 2131230807;
    /**
     * The steps grow here, for example from 2131230807 to 2131230830, so the spacing between
     * values carries nothing a caller can rely on.
     */
    public static final int avd_hide_password = 2131230830;
    public static final int avd_show_password = 2131230831;
    /**
     * These eight fields form one unbroken run, 2131230848 through 2131230855. It is still safer
     * to name each field than to loop from the first value, since a rebuilt class need not keep
     * the run.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230848;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230849;
    public static final int btn_checkbox_unchecked_mtrl = 2131230850;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230851;
    public static final int btn_radio_off_mtrl = 2131230852;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230853;
    public static final int btn_radio_on_mtrl = 2131230854;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230855;
    /**
     * The values step up from 2131230855 to 2131230938 here; within this group of five they again
     * rise by one each.
     */
    public static final int design_fab_background = 2131230938;
    public static final int design_ic_visibility = 2131230939;
    public static final int design_ic_visibility_off = 2131230940;
    public static final int design_password_eye = 2131230941;
    public static final int design_snackbar_background = 2131230942;
    /**
     * Adjacent fields here differ by 36 (2131231004 to 2131231040), one more example of uneven
     * spacing.
     */
    public static final int ic_clock_black_24dp = 2131231004;
    public static final int ic_keyboard_black_24dp = 2131231040;
    public static final int ic_m3_chip_check = 2131231043;
    public static final int ic_m3_chip_checked_circle = 2131231044;
    public static final int ic_m3_chip_close = 2131231045;
    /**
     * After 2131231045 the next value is 2131231184, a step of 139, yet order by name is still
     * preserved.
     */
    public static final int ic_mtrl_checked_circle = 2131231184;
    public static final int ic_mtrl_chip_checked_black = 2131231185;
    public static final int ic_mtrl_chip_checked_circle = 2131231186;
    public static final int ic_mtrl_chip_close_circle = 2131231187;
    /**
     * This group of eight runs without gaps from 2131231280 to 2131231287, and the fields after it
     * continue the count to 2131231297.
     */
    public static final int m3_appbar_background = 2131231280;
    public static final int m3_popupmenu_background_overlay = 2131231281;
    public static final int m3_radiobutton_ripple = 2131231282;
    public static final int m3_selection_control_ripple = 2131231283;
    public static final int m3_tabs_background = 2131231284;
    public static final int m3_tabs_line_indicator = 2131231285;
    public static final int m3_tabs_rounded_line_indicator = 2131231286;
    public static final int m3_tabs_transparent_background = 2131231287;
    public static final int material_cursor_drawable = 2131231288;
    public static final int material_ic_calendar_black_24dp = 2131231289;
    public static final int material_ic_clear_black_24dp = 2131231290;
    public static final int material_ic_edit_black_24dp = 2131231291;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231292;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231293;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231294;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231295;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231296;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231297;
    /**
     * The values resume at 2131231341 after 2131231297 and then rise by one through to 2131231363
     * at the end of this block.
     */
    public static final int mtrl_dialog_background = 2131231341;
    public static final int mtrl_dropdown_arrow = 2131231342;
    public static final int mtrl_ic_arrow_drop_down = 2131231343;
    public static final int mtrl_ic_arrow_drop_up = 2131231344;
    public static final int mtrl_ic_cancel = 2131231345;
    public static final int mtrl_ic_error = 2131231346;
    public static final int mtrl_navigation_bar_item_background = 2131231347;
    public static final int mtrl_popupmenu_background = 2131231348;
    public static final int mtrl_popupmenu_background_overlay = 2131231349;
    public static final int mtrl_tabs_default_indicator = 2131231350;
    public static final int navigation_empty_icon = 2131231351;
    /**
     * Each constant here is read the same way as every other field: the int is handed to the
     * resource lookup, and no field holds a drawable object itself.
     */
    public static final int notification_action_background = 2131231352;
    public static final int notification_bg = 2131231353;
    public static final int notification_bg_low = 2131231354;
    public static final int notification_bg_low_normal = 2131231355;
    public static final int notification_bg_low_pressed = 2131231356;
    public static final int notification_bg_normal = 2131231357;
    public static final int notification_bg_normal_pressed = 2131231358;
    public static final int notification_icon_background = 2131231359;
    public static final int notification_template_icon_bg = 2131231360;
    public static final int notification_template_icon_low_bg = 2131231361;
    public static final int notification_tile_bg = 2131231362;
    public static final int notify_panel_notification_icon_bg = 2131231363;
    /**
     * This is an ordinary public constant like the rest, and nothing in this class restricts which
     * code may read it. Its value, 2131231426, is two above nothing shown beside it in this block.
     */
    public static final int test_custom_background = 2131231426;
    /**
     * The last two values differ by one (2131231428 and 2131231429). The previous field is
     * 2131231426, a step of two, and 2131231429 is the largest identifier in the class.
     */
    public static final int tooltip_frame_dark = 2131231428;
    public static final int tooltip_frame_light = 2131231429;
}
