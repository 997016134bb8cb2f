package com.priviren.xcloud;

/**
 *<p>Title:R</p> 
 *<p>Description:资源管理类</p>
 */
public final class R {
    public static final class string {
        public static final int app_name;
        public static final int dialog_title;
        public static final int tourist;
        public static final int connection_reconnecting_tip;
        public static final int connection_reconnect_success;
        public static final int connection_reconnect_failed;
        public static final int connection_cut;
        public static final int connection_no_connect;
        public static final int check_router_disk_tip;
        public static final int check_router_disk_no_disk_tip;
        public static final int pay_info_nas_no_free_time_tip;
        public static final int pay_free_time_tip;
        public static final int login_loging;
        public static final int notification_connected;
        public static final int system_cant_open_file_type;
        public static final int system_no_app_open_file_type_in_system;
        public static final int music_play_err_noly_wifi;
        public static final int sys_no_share_app_tip;
        public static final int music_play_title;
        public static final int video_title=2131165332;
        public static final int xcloud_album=2131165337;
        public static final int transfer_warning_consume_flow;
        public static final int transfer_warning_cant_transmit_as_wifi_only_on;
        public static final int transfer_warning_no_enough_space;
        public static final int router_manager_authenticating;
        public static final int router_manager_authentication_default_error_tip;
        public static final int router_manager_authentication_error_tip;
        public static final int router_manager_authentication_failed_tip;
        public static final int router_manager_authentication_dialog_title;
        public static final int global_confirm;
        public static final int global_cancel;
        public static final int dlna_notification_title;
        public static final int dlna_notification_file_name_no_file;
        public static final int global_network_timeout;
        public static final int welcome_network_not_available_tip=2131165241;
        public static final int welcome_sdcard_not_available=2131165242;
        public static final int welcome_auto_login_failed_password_error_tip=2131165246;
        public static final int welcome_login_auto_logging_on=2131165243;
        public static final int welcome_connected_to_device_tip=2131165245;
        public static final int welcome_login_tip=2131165244;
        public static final int welcome_login_success_no_online_device_tip=2131165247;
        public static final int welcome_login_auto_failed=2131165248;
        public static final int welcome_login_failed_no_free_time_tip=2131165249;
        public static final int xcloud_sync_desc_text=2131165490;
        public static final int wifi_auto_sync_text=2131165500;
        public static final int xclou_sync_choice_source_folder_title=2131165510;
        public static final int xcloud_auto_sync_top_title=2131165494;
        public static final int xcloud_sync_is_close_text=2131165508;
        public static final int xclou_sync_is_doing_text=2131165509;
        public static final int xcloud_update_loading_text_tip=2131165678;
        public static final int xcloud_update_net_error_tip=2131165680;
        public static final int xcloud_update_failed_text_tip=2131165681;
        public static final int xcloud_check_update_loading_tip=2131165679;
        public static final int xcloud_begin_update_notification_text=2131165682;
        public static final int xcloud_only_wifi_dialog_msg=2131165683;
        public static final int xcloud_only_wifi_chang_btn_text=2131165684;
        public static final int xcloud_open_sync_text=2131165685;
        public static final int xcloud_not_show_open_sync_guide_text=2131165687;
        public static final int xcloud_sync_open_goto_main_text=2131165686;
        public static final int transmission_list_uploading_is_empty_tip=2131165655;
        public static final int transmission_list_uploaded_is_empty_tip=2131165656;
        public static final int transmission_list_downloading_is_empty_tip=2131165657;
        public static final int transmission_list_downloaded_is_empty_tip=2131165658;
        public static final int transmission_manager_title_label=2131165512;
        public static final int transmission_manager_tab_upload_label=2131165513;
        public static final int transmission_manager_tab_download_label=2131165514;
        public static final int transmission_manager_go_finish_label=2131165515;
        public static final int transmission_manager_transfer_status_pause_label=2131165516;
        public static final int transmission_manager_transfer_status_failed_label=2131165517;
        public static final int transmission_manager_transfer_status_waiting_label=2131165518;
        public static final int transmission_manager_operate_item_pause_all_label=2131165519;
        public static final int transmission_manager_operate_item_start_all_label=2131165520;
        public static final int transmission_manager_operate_item_cancel_all_label=2131165521;
        public static final int transmission_manager_pausing_all_upload_tip=2131165522;
        public static final int transmission_manager_starting_all_upload_tip=2131165523;
        public static final int transmission_manager_canceling_all_upload_tip=2131165525;
        public static final int transmission_manager_cancel_all_upload_tip=2131165524;
        public static final int transmission_manager_canceling_all_download_tip=2131165529;
        public static final int transmission_manager_cancel_all_download_tip=2131165528;
        public static final int transmission_manager_pausing_all_download_tip=2131165526;
        public static final int transmission_manager_starting_all_download_tip=2131165527;
        public static final int transmission_finish_manager_title_label=2131165530;
        public static final int transmission_finish_manager_tab_download_label=2131165532;
        public static final int transmission_finish_manager_tab_upload_label=2131165531;
        public static final int transmission_finish_manager_clear_all_upload_tip=2131165533;
        public static final int transmission_finish_manager_clear_all_download_tip=2131165534;
        public static final int transmission_finish_manager_deleting_all_download_tip=2131165535;
        public static final int transmission_finish_manager_deleting_all_upload_tip=2131165536;
        public static final int xrouter_get_pluginlist_failed_text=2131165551;
        public static final int xrouter_install_plugin_is_empty_text=2131165550;
        public static final int xrouter_cannot_install_msg_tip=2131165579;
        public static final int xrouter_plugin_install_space_not_enough_tip=2131165580;
        public static final int xrouter_plugin_intalling_text=2131165581;
        public static final int xrouter_plugin_install_failed_text=2131165582;
        public static final int xrouter_get_plugin_info_error_tip=2131165583;
        public static final int xrouter_plugin_is_downloading_status_text=2131165584;
        public static final int xrouter_plugin_installing_status_text=2131165585;
        public static final int xrouter_plugin_intall_success_status_text=2131165586;
        public static final int xrouter_no_sdcard_plugin_install_failed_tip=2131165587;
        public static final int xrouter_install_failed_space_not_enough_tip=2131165588;
        public static final int xrouter_plugin_update_cannot_remove_tip=2131165595;
        public static final int xrouter_remove_plugin_dialog_msg=2131165596;
        public static final int xrouter_remove_plugin_proggress_msg=2131165599;
        public static final int xrouter_plugin_updates_status=2131165597;
        public static final int xrouter_plugin_update_failed_msg=2131165598;
        public static final int xrouter_remove_plugin_failed_tip=2131165600;
        public static final int xrouter_remove_plugin_success_tip=2131165601;
        public static final int xrouter_plugin_update_failed_tip=2131165603;
        public static final int xrouter_plugin_update_success_status=2131165604;
        public static final int xrouter_plugin_update_downloading_status=2131165602;
        public static final int xrouter_no_sdcard_plugin_update_failed_tip=2131165605;
        public static final int xrouter_plugin_update_failed_space_not_enough_tip=2131165606;
        public static final int unchoose_file_text=2131165349;
        public static final int xunlei_titlename=2131165915;
        public static final int xunlei_name=2131165916;
        public static final int xunlei_login_button=2131165917;
        public static final int xunlei_login_title=2131165918;
        public static final int xunlei_username=2131165919;
        public static final int xunlei_username_hit=2131165920;
        public static final int xunlei_unfind_title=2131165921;
        public static final int xunlei_unfind_message=2131165922;
        public static final int xunlei_viewpagertitle_onloading=2131165923;
        public static final int xunlei_viewpagertitle_finish=2131165924;
        public static final int xunlei_nonameorpw=2131165925;
        public static final int xunlei_inputsrcdialog_title=2131165926;
        public static final int xunlei_inputsrcdialog_hint=2131165927;
        public static final int xunlei_deletefile_tip=2131165928;
        public static final int xunlei_error=2131165930;
        public static final int xunlei_tip=2131165929;
        public static final int xunlei_addfile=2131165931;
        public static final int xunlei_url_invalid=2131165932;
        public static final int xunlei_nochoose_delectfile=2131165933;
        public static final int xunlei_loading_nofile_text=2131165934;
        public static final int xunlei_finish_nofile_text=2131165935;
        public static final int xunlei_pause=2131165936;
        public static final int xunlei_PREDOWNLOAD=2131165937;
        public static final int xunlei_stop=2131165938;
        public static final int xunlei_other=2131165939;
        public static final int xunlei_urlnull=2131165940;
        public static final int xunlei_deviedsize_notenough=2131165941;
        public static final int xunlei_addtaks_success=2131165942;
        public static final int xunlei_tip_urlerror=2131165943;
        public static final int xunlei_addtaks_failed=2131165944;
        public static final int xunlei_nonetwork=2131165945;
        public static final int xunlei_not_login_tip_text=2131165946;
        public static final int xunlei_nodisk_text=2131165948;
        public static final int xunlei_download_xunlei_text=2131165947;
        public static final int xunlei_finish_download_xunlei_text=2131165949;
        public static final int xunlei_finish_download_xunlei_text_fail=2131165950;
        public static final int xcloud_camera_error_tip=2131165439;
        public static final int upload_file_is_null=2131165443;
        public static final int xcloud_img_share_not_support_the_file_tip=2131165472;
        public static final int xcloud_img_share_conn_dev_tip=2131165473;
        public static final int xcloud_share_storage_not_mounted_tip=2131165754;
        public static final int zxing_camera_helper_label=2131165217;
        public static final int xcloud_share_title_label=2131165399;
        public static final int xcloud_share_incept_code_not_exist_tip=2131165674;
        public static final int xcloud_share_title=2131165675;
        public static final int xcloud_share_no_friend_share_file_text=2131165676;
        public static final int xcloud_share_friend_extract_bottom_tip=2131165677;
        public static final int xcloud_share_tell_friends_btn_text=2131165671;
        public static final int xcloud_share_delete_share_btn_text=2131165672;
        public static final int xcloud_share_from_me_sub_title=2131165673;
        public static final int wei_share_param_text=2131165622;
        public static final int xcloud_weibo_share_param_text=2131165623;
        public static final int xcloud_unlogin_dialog_text=2131165653;
        public static final int upload_head_portrait_dialog_tip=2131165662;
        public static final int xcloud_share_code_input_title_label=2131165400;
        public static final int xcloud_share_manage_label=2131165401;
        public static final int xcloud_registration_agreement_title=2131165310;
        public static final int tp_dragon_copy_text=2131165881;
        public static final int tp_dragon_copy_try_again_text=2131165882;
        public static final int tp_dragon_copy_over_text=2131165883;
        public static final int tp_dragon_copy_text_ongoing=2131165884;
        public static final int tp_dragon_copy_version_tip=2131165885;
        public static final int tp_dragon_copy_version_text=2131165886;
        public static final int tp_dragon_copy_try_login_tp_text=2131165888;
        public static final int tp_dragon_copy_try_login_newifi_text=2131165889;
        public static final int tp_dragon_copy_tp_to_newifi_text=2131165890;
        public static final int tp_dragon_copy_tp_login_failed_text=2131165892;
        public static final int tp_dragon_copy_newifi_login_failed_text=2131165893;
        public static final int tp_dragon_copy_version_not_right_text=2131165891;
        public static final int tp_dragon_copy_over_tps_text=2131165895;
        public static final int tp_dragon_copy_main_router_change_tips=2131165899;
        public static final int tp_dragon_copy_main_router_change_tip_second=2131165901;
        public static final int tp_dragon_copy_main_router_change_tip_third=2131165902;
        public static final int xcloud_share_manage_title_label=2131165404;
        public static final int xcloud_share_manage_share_label=2131165405;
        public static final int xcloud_share_result_title_label=2131165406;
        public static final int xcloud_share_result_tip_label=2131165407;
        public static final int xcloud_share_result_share_by_micro_blog_label=2131165408;
        public static final int xcloud_share_result_share_by_other_label=2131165409;
        public static final int xcloud_share_friend_extract_title_label=2131165414;
        public static final int xcloud_share_friend_extract_label=2131165403;
        public static final int xcloud_share_manage_shareguide_tip=2131165415;
        public static final int xcloud_share_delete_public_share_title=2131165416;
        public static final int xcloud_share_delete_public_share_message=2131165417;
        public static final int xcloud_share_delete_public_share_progress=2131165418;
        public static final int xcloud_share_delete_public_share_error=2131165419;
        public static final int xcloud_share_code_extract_net_error_tip=2131165420;
        public static final int xcloud_share_code_not_exist_tip=2131165421;
        public static final int xcloud_share_code_extract_error_tip=2131165423;
        public static final int xcloud_share_not_exist_online_device_tip=2131165424;
        public static final int xcloud_share_code_extract_dev_not_online_tip=2131165422;
        public static final int xcloud_share_connt_goto_manage_tip=2131165425;
        public static final int xcloud_share_code_extract_tip_label=2131165411;
        public static final int xcloud_share_code_extract_input_hint_label=2131165412;
        public static final int xcloud_share_code_extract_submit_label=2131165413;
        public static final int xcloud_share_code_extract_title_label=2131165410;
        public static final int xcloud_share_code_extract_label=2131165402;
        public static final int xcloud_loding_local_file_data=2131165700;
        public static final int xcloud_loding_remote_custom_data=2131165701;
        public static final int xcloud_loding_remote_xcloud_data=2131165702;
        public static final int xcloud_loding_xcloud_share_data=2131165703;
        public static final int xcloud_loding_data=2131165704;
        public static final int xcloud_refresh_data=2131165705;
        public static final int xcloud_share_file_dialog_msg=2131165706;
        public static final int xcloud_share_incept_by_sharecode_dialog_msg=2131165709;
        public static final int xcloud_share_manage_dialog_msg=2131165712;
        public static final int xcloud_share_load_devs_dialog_msg=2131165710;
        public static final int xcloud_share_load_accout_dialog_msg=2131165711;

        static {
            app_name = 2131165184;
            check_router_disk_no_disk_tip = 2131165211;
            check_router_disk_tip = 2131165210;
            connection_cut = 2131165207;
            connection_no_connect = 2131165208;
            connection_reconnect_failed = 2131165206;
            connection_reconnect_success = 2131165205;
            connection_reconnecting_tip = 2131165204;
            dialog_title = 2131165202;
            dlna_notification_file_name_no_file = 2131165231;
            dlna_notification_title = 2131165230;
            global_cancel = 2131165190;
            global_confirm = 2131165189;
            global_network_timeout = 2131165200;
            login_loging = 2131165213;
            music_play_err_noly_wifi = 2131165219;
            music_play_title = 2131165218;
            notification_connected = 2131165214;
            pay_free_time_tip = 2131165212;
            pay_info_nas_no_free_time_tip = 2131165229;
            router_manager_authenticating = 2131165224;
            router_manager_authentication_default_error_tip = 2131165225;
            router_manager_authentication_dialog_title = 2131165228;
            router_manager_authentication_error_tip = 2131165226;
            router_manager_authentication_failed_tip = 2131165227;
            sys_no_share_app_tip = 2131165220;
            system_cant_open_file_type = 2131165215;
            system_no_app_open_file_type_in_system = 2131165216;
            tourist = 2131165203;
            transfer_warning_cant_transmit_as_wifi_only_on = 2131165222;
            transfer_warning_consume_flow = 2131165221;
            transfer_warning_no_enough_space = 2131165223;
        }
    }
    public static final class style {
        public static final int AppBaseTheme=2131230720;
        public static final int AppTheme=2131230721;
        public static final int DialogCustom;
        public static final int ProgressDialogCustom;
        public static final int DialogNoAll=2131230724;
        public static final int TranslucentFullScreenNoAll=2131230725;
        public static final int TransmissionManagerPopuAnim=2131230726;
        public static final int TextViewSingleLine=2131230727;
        public static final int CustomAlertDialog=2131230728;
        public static final int CalendarCard=2131230729;
        public static final int CalendarCard_Root=2131230730;
        public static final int CalendarCard_Title=2131230731;
        public static final int CalendarCard_Day=2131230732;
        public static final int CalendarCard_Days=2131230733;
        public static final int CalendarCard_Grid=2131230734;
        public static final int CalendarCard_Cell=2131230735;
        public static final int CheckboxPublicTheme=2131230736;
        public static final int DLNA_MediaController_SeekBar=2131230737;
        public static final int TpMigrationCheckboxTheme=2131230738;
        public static final int roundedDialog=2131230739;

        static {
            DialogCustom = 2131230722;
            ProgressDialogCustom = 2131230723;
        }
    }

    public static final class styleable {
        public static final int[] CircleCutOutView = new int[] {
                2130771997, 2130771998, 2130771999, 2130772000
        };
        public static final int CircleCutOutView_viewBackgroundColor = 0;
        public static final int CircleCutOutView_viewBorderWidth = 1;
        public static final int CircleCutOutView_viewBorderColor = 2;
        public static final int CircleCutOutView_viewCircleColor = 3;

        public static final int[] XProgressBarWithTextView = new int[] {
                2130772001, 2130772002, 2130772003, 2130772004
        };

        public static final int XProgressBarWithTextView_textColor = 0;
        public static final int XProgressBarWithTextView_textSize = 1;
        public static final int XProgressBarWithTextView_showText = 2;
        public static final int XProgressBarWithTextView_textStrokeWidth = 3;

        public static final int[] XCircleNetSpeedMeterView = new int[] {
                2130772005, 2130772006, 2130772007, 2130772008, 2130772009
        };

        public static final int XCircleNetSpeedMeterView_textSpeedColor = 0;
        public static final int XCircleNetSpeedMeterView_textSpeedSize = 1;
        public static final int XCircleNetSpeedMeterView_textUnitColor = 2;
        public static final int XCircleNetSpeedMeterView_textUnitSize = 3;
        public static final int XCircleNetSpeedMeterView_textPadding = 4;

        public static final int[] Theme = new int[] {
                android.R.attr.disabledAlpha
        };
        public static final int Theme_android_disabledAlpha = 0;

        public static final int[] SlidingMenu = new int[] {
                2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
                2130771973, 2130771974, 2130771975, 2130771976, 2130771977,
                2130771978, 2130771979, 2130771980, 2130771981
        };
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_selectorDrawable = 13;

        public static final int[] SeekBar = new int[] {
                android.R.attr.thumb, android.R.attr.thumbOffset
        };
        public static final int SeekBar_android_thumb = 0;
        public static final int SeekBar_android_thumbOffset = 1;

        public static final int[] CircleProgressBar = new int[] {
                2130771983, 2130771984, 2130771985, 2130771986, 2130771987,
                2130771988
        };
        public static final int CircleProgressBar_progress = 0;
        public static final int CircleProgressBar_max = 1;
        public static final int CircleProgressBar_progressBackColor = 2;
        public static final int CircleProgressBar_progressColor = 3;
        public static final int CircleProgressBar_progressWidth = 4;
        public static final int CircleProgressBar_background = 5;

        public static final int[] StickyGridHeadersGridView = new int[] {
                2130771982
        };
        public static final int StickyGridHeadersGridView_areHeadersSticky = 0;

        public static final int[] CircleMarqueeView = new int[] {
                2130771990, 2130771991, 2130771992, 2130771993, 2130771994,
                2130771995, 2130771996
        };
        public static final int CircleMarqueeView_backgroundColor = 0;
        public static final int CircleMarqueeView_borderWidth = 1;
        public static final int CircleMarqueeView_borderColor = 2;
        public static final int CircleMarqueeView_marqueeDrawable = 3;
        public static final int CircleMarqueeView_offsetXSpeed = 4;
        public static final int CircleMarqueeView_animSleepTime = 5;
        public static final int CircleMarqueeView_marqueeDrawableGravity = 6;

        public static final int[] ImageViewFrame = new int[] {
                2130771989
        };
        public static final int ImageViewFrame_frameColor = 0;

        public static final int[] ProgressBar = new int[] {
                android.R.attr.maxWidth, android.R.attr.maxHeight,
                android.R.attr.max, android.R.attr.progress,
                android.R.attr.secondaryProgress, android.R.attr.progressDrawable,
                android.R.attr.minWidth, android.R.attr.minHeight
        };
        public static final int ProgressBar_android_maxWidth = 0;
        public static final int ProgressBar_android_maxHeight = 1;
        public static final int ProgressBar_android_max = 2;
        public static final int ProgressBar_android_progress = 3;
        public static final int ProgressBar_android_secondaryProgress = 4;
        public static final int ProgressBar_android_progressDrawable = 5;
        public static final int ProgressBar_android_minWidth = 6;
        public static final int ProgressBar_android_minHeight = 7;

        public static final int[] ProportionalProgressBar = new int[] {
                2130772010, 2130772011, 2130772012, 2130772013, 2130772014,
                2130772015, 2130772016, 2130772017, 2130772018, 2130772019,
                2130772020, 2130772021
        };
        public static final int ProportionalProgressBar_proportional = 0;
        public static final int ProportionalProgressBar_proportionalProgress = 1;
        public static final int ProportionalProgressBar_proportionalMaxProgress = 2;
        public static final int ProportionalProgressBar_proportionalBackgroundColor = 3;
        public static final int ProportionalProgressBar_proportionalDataColor = 4;
        public static final int ProportionalProgressBar_proportionalIndicatorDrawable = 5;
        public static final int ProportionalProgressBar_proportionalFontColor = 6;
        public static final int ProportionalProgressBar_proportionalFontSize = 7;
        public static final int ProportionalProgressBar_proportionalPointerFontColor = 8;
        public static final int ProportionalProgressBar_proportionalPointerFontSize = 9;
        public static final int ProportionalProgressBar_proportionalProgressBarHeight = 10;
        public static final int ProportionalProgressBar_proportionalFloatWindowProgressBarHeight = 11;
    }
}
