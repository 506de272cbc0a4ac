package com.talradex.quickback;

/**
 * Integer handles for mipmap images, one per name. Each value packs 0xPPTTEEEE: package byte 0x7f
 * is the application's own package, type byte 0x0e is shared by every entry here, and the low 16
 * bits are the entry index. For example, 0x7f0e0027 splits into package 0x7f, type 0x0e and entry
 * 39. As static final ints these are compile-time constants, so Java copies each value into every
 * class that reads it; code using them must be recompiled whenever a value changes. Pass them to
 * Resources or view setters and do no arithmetic on them.
 */
public final class R$mipmap {
    /**
     * Entry indexes start at 0 and rise by one per constant in name order, so the first name takes
     * 0x7f0e0000. Adding or removing a name shifts the index of every name after it. Never store
     * these values across builds, write them to disk or send them anywhere; resolve the image
     * through this constant at run time instead.
     */
    public static final int ad_close = 0x7f0e0000;

    public static final int agotoz_add = 0x7f0e0001;

    public static final int agotoz_add_un = 0x7f0e0002;

    public static final int agotoz_btn_upload_file = 0x7f0e0003;

    public static final int agotoz_business_bg = 0x7f0e0004;

    public static final int agotoz_common_flag = 0x7f0e0005;

    public static final int agotoz_device_flag = 0x7f0e0006;

    public static final int agotoz_gold_detailed_bg = 0x7f0e0007;

    public static final int agotoz_ic_member_order = 0x7f0e0008;

    public static final int agotoz_ic_msg = 0x7f0e0009;

    public static final int agotoz_ic_upload_file = 0x7f0e000a;

    public static final int agotoz_item_pay_bg = 0x7f0e000b;

    public static final int agotoz_item_pay_bg_select = 0x7f0e000c;

    public static final int agotoz_minus = 0x7f0e000d;

    public static final int agotoz_minus_un = 0x7f0e000e;

    public static final int agotoz_more = 0x7f0e000f;

    public static final int agotoz_more_info = 0x7f0e0010;

    public static final int agotoz_my_bg = 0x7f0e0011;

    public static final int agotoz_my_vip_bg = 0x7f0e0012;

    public static final int agotoz_my_vip_flag = 0x7f0e0013;

    public static final int agotoz_pay_select = 0x7f0e0014;

    public static final int agotoz_pay_unselect = 0x7f0e0015;

    public static final int agotoz_personal_bg = 0x7f0e0016;

    public static final int agotoz_privilege1 = 0x7f0e0017;

    public static final int agotoz_privilege2 = 0x7f0e0018;

    public static final int agotoz_privilege3 = 0x7f0e0019;

    public static final int agotoz_share_activity_bj = 0x7f0e001a;

    public static final int agotoz_share_btn_bj = 0x7f0e001b;

    public static final int agotoz_share_num_bj = 0x7f0e001c;

    public static final int agotoz_time = 0x7f0e001d;

    public static final int agotoz_unknown_flag = 0x7f0e001e;

    public static final int agotoz_warning = 0x7f0e001f;

    public static final int agotoz_welfare_center_bj = 0x7f0e0020;

    public static final int agotoz_welfare_notification = 0x7f0e0021;

    public static final int agotoz_welfare_sign_in = 0x7f0e0022;

    public static final int agotoz_welfare_sign_in_bg = 0x7f0e0023;

    public static final int agotoz_welfare_time_flag = 0x7f0e0024;

    public static final int agotoz_welfare_unsign_in_bg = 0x7f0e0025;

    public static final int agotoz_welfare_unsign_in_flag = 0x7f0e0026;

    /**
     * This name sorts after every agotoz_ name and before the beizi_ names, so it takes index 0x27
     * (39), between 0x7f0e0026 and 0x7f0e0028. Renaming it so it sorts elsewhere would move its ID
     * and the IDs of the names it passes.
     */
    public static final int aogtoz_my_head_img = 0x7f0e0027;

    public static final int beizi_icon_arrow_fold = 0x7f0e0028;

    public static final int beizi_icon_arrow_unfold = 0x7f0e0029;

    public static final int beizi_icon_close = 0x7f0e002a;

    public static final int beizi_icon_download = 0x7f0e002b;

    public static final int bg_device_give = 0x7f0e002c;

    public static final int bg_speeder_default = 0x7f0e002d;

    public static final int btn_lottery = 0x7f0e002e;

    public static final int dialog_share_bg = 0x7f0e002f;

    public static final int dialog_share_close = 0x7f0e0030;

    public static final int guide1_bg = 0x7f0e0031;

    public static final int guide2_bg = 0x7f0e0032;

    public static final int guide3_bg = 0x7f0e0033;

    public static final int guide4_bg = 0x7f0e0034;

    public static final int ic_app_add_bg = 0x7f0e0035;

    public static final int ic_app_added_bg = 0x7f0e0036;

    public static final int ic_app_area = 0x7f0e0037;

    public static final int ic_app_free = 0x7f0e0038;

    public static final int ic_app_hot = 0x7f0e0039;

    public static final int ic_app_new = 0x7f0e003a;

    public static final int ic_app_vip = 0x7f0e003b;

    public static final int ic_arrow_bottom = 0x7f0e003c;

    public static final int ic_arrow_left = 0x7f0e003d;

    public static final int ic_bottom_arrow = 0x7f0e003e;

    public static final int ic_bt_blue_bg = 0x7f0e003f;

    public static final int ic_bt_orange_bg = 0x7f0e0040;

    public static final int ic_card_arrow = 0x7f0e0041;

    public static final int ic_card_select = 0x7f0e0042;

    public static final int ic_card_unselect = 0x7f0e0043;

    public static final int ic_cb_checked = 0x7f0e0044;

    public static final int ic_cb_member_checked = 0x7f0e0045;

    public static final int ic_cb_member_unchecked = 0x7f0e0046;

    public static final int ic_cb_select = 0x7f0e0047;

    public static final int ic_cb_uncheck = 0x7f0e0048;

    public static final int ic_cb_unchecked = 0x7f0e0049;

    public static final int ic_cb_unselect = 0x7f0e004a;

    public static final int ic_close = 0x7f0e004b;

    public static final int ic_collect_next = 0x7f0e004c;

    public static final int ic_default_fail = 0x7f0e004d;

    public static final int ic_default_speed = 0x7f0e004e;

    public static final int ic_delete = 0x7f0e004f;

    public static final int ic_dialog_close = 0x7f0e0050;

    public static final int ic_dialog_identify_succ = 0x7f0e0051;

    public static final int ic_dialog_pay = 0x7f0e0052;

    public static final int ic_dialog_register_close = 0x7f0e0053;

    public static final int ic_dialog_share_circle = 0x7f0e0054;

    public static final int ic_dialog_share_link = 0x7f0e0055;

    public static final int ic_dialog_share_wx = 0x7f0e0056;

    public static final int ic_dialog_speed = 0x7f0e0057;

    public static final int ic_dialog_speed_fail = 0x7f0e0058;

    public static final int ic_done = 0x7f0e0059;

    public static final int ic_drawer = 0x7f0e005a;

    public static final int ic_empty_state = 0x7f0e005b;

    public static final int ic_enterprise_vip_customized = 0x7f0e005c;

    public static final int ic_eye_close = 0x7f0e005d;

    public static final int ic_eye_open = 0x7f0e005e;

    public static final int ic_folder = 0x7f0e005f;

    public static final int ic_folder_lock = 0x7f0e0060;

    public static final int ic_gold_not_enough = 0x7f0e0061;

    public static final int ic_image_default = 0x7f0e0062;

    public static final int ic_image_error = 0x7f0e0063;

    public static final int ic_index_update_bg = 0x7f0e0064;

    public static final int ic_interest_check = 0x7f0e0065;

    public static final int ic_item_add = 0x7f0e0066;

    public static final int ic_item_flag_icon = 0x7f0e0067;

    public static final int ic_item_gold_1 = 0x7f0e0068;

    public static final int ic_job_check = 0x7f0e0069;

    /**
     * The four launcher entries sit next to each other at indexes 0x6a to 0x6d (106 to 109) only
     * because their names sort together. No code should rely on that adjacency or count from one
     * launcher ID to reach another.
     */
    public static final int ic_launcher = 0x7f0e006a;

    public static final int ic_launcher_background = 0x7f0e006b;

    public static final int ic_launcher_foreground = 0x7f0e006c;

    public static final int ic_launcher_round = 0x7f0e006d;

    public static final int ic_left_pointing = 0x7f0e006e;

    public static final int ic_loading = 0x7f0e006f;

    public static final int ic_lock = 0x7f0e0070;

    public static final int ic_login_bg = 0x7f0e0071;

    public static final int ic_login_logo = 0x7f0e0072;

    public static final int ic_logout_close = 0x7f0e0073;

    public static final int ic_mark_bottom_arrow = 0x7f0e0074;

    public static final int ic_mark_right_arrow = 0x7f0e0075;

    public static final int ic_member_bottom = 0x7f0e0076;

    public static final int ic_my_change_pw = 0x7f0e0077;

    public static final int ic_my_device = 0x7f0e0078;

    public static final int ic_my_edit_info = 0x7f0e0079;

    public static final int ic_my_invitation = 0x7f0e007a;

    public static final int ic_my_logout = 0x7f0e007b;

    public static final int ic_nav_about = 0x7f0e007c;

    public static final int ic_nav_add_more = 0x7f0e007d;

    public static final int ic_nav_app_bg = 0x7f0e007e;

    public static final int ic_nav_arrow = 0x7f0e007f;

    public static final int ic_nav_business_label = 0x7f0e0080;

    public static final int ic_nav_contact = 0x7f0e0081;

    public static final int ic_nav_flag_direct = 0x7f0e0082;

    public static final int ic_nav_flag_global = 0x7f0e0083;

    public static final int ic_nav_head_bg = 0x7f0e0084;

    public static final int ic_nav_host_click = 0x7f0e0085;

    public static final int ic_nav_language = 0x7f0e0086;

    public static final int ic_nav_logo = 0x7f0e0087;

    public static final int ic_nav_logout = 0x7f0e0088;

    public static final int ic_nav_manual = 0x7f0e0089;

    public static final int ic_nav_mine = 0x7f0e008a;

    public static final int ic_nav_person_label = 0x7f0e008b;

    public static final int ic_nav_remind = 0x7f0e008c;

    public static final int ic_nav_remind_dot = 0x7f0e008d;

    public static final int ic_nav_renewal = 0x7f0e008e;

    public static final int ic_nav_route = 0x7f0e008f;

    public static final int ic_nav_select_bg = 0x7f0e0090;

    public static final int ic_nav_select_mark = 0x7f0e0091;

    public static final int ic_nav_speed = 0x7f0e0092;

    public static final int ic_nav_submit = 0x7f0e0093;

    public static final int ic_nav_switch = 0x7f0e0094;

    public static final int ic_nav_unselect_bg = 0x7f0e0095;

    public static final int ic_nav_vip = 0x7f0e0096;

    public static final int ic_nav_vip_bg = 0x7f0e0097;

    public static final int ic_nav_vip_logo = 0x7f0e0098;

    public static final int ic_nav_welfare = 0x7f0e0099;

    public static final int ic_nav_welfare_logo = 0x7f0e009a;

    public static final int ic_navhost_ad_left = 0x7f0e009b;

    public static final int ic_navhost_ad_right = 0x7f0e009c;

    public static final int ic_navhost_add = 0x7f0e009d;

    public static final int ic_navhost_app_name = 0x7f0e009e;

    public static final int ic_navhost_music = 0x7f0e009f;

    public static final int ic_navhost_sms = 0x7f0e00a0;

    public static final int ic_navhost_speed = 0x7f0e00a1;

    public static final int ic_navhost_speed_bg = 0x7f0e00a2;

    public static final int ic_navhost_speed_progress = 0x7f0e00a3;

    public static final int ic_navhost_top_bg = 0x7f0e00a4;

    public static final int ic_no_service = 0x7f0e00a5;

    public static final int ic_opt_common = 0x7f0e00a6;

    public static final int ic_opt_moblie = 0x7f0e00a7;

    public static final int ic_opt_time_select = 0x7f0e00a8;

    public static final int ic_opt_time_unselect = 0x7f0e00a9;

    public static final int ic_opt_windwos = 0x7f0e00aa;

    public static final int ic_order_empty_state = 0x7f0e00ab;

    public static final int ic_order_vip_bg = 0x7f0e00ac;

    public static final int ic_pay_ali = 0x7f0e00ad;

    public static final int ic_pay_paypal = 0x7f0e00ae;

    public static final int ic_pay_pp = 0x7f0e00af;

    public static final int ic_pay_select = 0x7f0e00b0;

    public static final int ic_pay_unselect = 0x7f0e00b1;

    public static final int ic_pay_wx = 0x7f0e00b2;

    public static final int ic_permission_tip = 0x7f0e00b3;

    public static final int ic_progress = 0x7f0e00b4;

    public static final int ic_recommend = 0x7f0e00b5;

    public static final int ic_right_arrow = 0x7f0e00b6;

    public static final int ic_route_crowd = 0x7f0e00b7;

    public static final int ic_route_free = 0x7f0e00b8;

    public static final int ic_route_normal = 0x7f0e00b9;

    public static final int ic_route_select = 0x7f0e00ba;

    public static final int ic_search = 0x7f0e00bb;

    public static final int ic_share = 0x7f0e00bc;

    public static final int ic_speed_bg = 0x7f0e00bd;

    public static final int ic_speed_in = 0x7f0e00be;

    public static final int ic_speed_out = 0x7f0e00bf;

    public static final int ic_speed_start = 0x7f0e00c0;

    public static final int ic_speed_stop = 0x7f0e00c1;

    public static final int ic_speeder_common = 0x7f0e00c2;

    public static final int ic_speeder_lag = 0x7f0e00c3;

    public static final int ic_speeder_lost = 0x7f0e00c4;

    public static final int ic_splash_icon = 0x7f0e00c5;

    public static final int ic_success_bg = 0x7f0e00c6;

    public static final int ic_top_arrow = 0x7f0e00c7;

    public static final int ic_triangle = 0x7f0e00c8;

    public static final int ic_upgrade = 0x7f0e00c9;

    public static final int ic_us_header = 0x7f0e00ca;

    public static final int ic_wx_login = 0x7f0e00cb;

    public static final int invit_no_record = 0x7f0e00cc;

    public static final int logoff3_bg = 0x7f0e00cd;

    public static final int logoff_dialog_bg = 0x7f0e00ce;

    public static final int lottery_bg = 0x7f0e00cf;

    public static final int lottery_close = 0x7f0e00d0;

    public static final int nav_speed_bg_success = 0x7f0e00d1;

    public static final int no_device_bg = 0x7f0e00d2;

    public static final int opt_ic_android = 0x7f0e00d3;

    public static final int opt_ic_ios = 0x7f0e00d4;

    public static final int opt_ic_pc = 0x7f0e00d5;

    public static final int splash_bg = 0x7f0e00d6;

    public static final int splash_big_bg = 0x7f0e00d7;

    public static final int time_flag_bg = 0x7f0e00d8;

    public static final int tips_flag1 = 0x7f0e00d9;

    public static final int tips_flag2 = 0x7f0e00da;

    public static final int upgrade_enterprise = 0x7f0e00db;

    public static final int vip_card_bg = 0x7f0e00dc;

    /**
     * This is the last entry, at index 0xdd (221), so this type holds 222 names. A new name
     * sorting after this one would take 0x7f0e00de.
     */
    public static final int welfare_detailed_item_bg = 0x7f0e00dd;

    /**
     * The constructor is private and empty, so the class cannot be instantiated. Being final, it
     * cannot be subclassed either; it only groups the static constants.
     */
    private R$mipmap() {
    }
}
