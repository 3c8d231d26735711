package com.galbenex;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int co_ab180_airbridge_custom_domains=0x7f030000;
    public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030001;
    public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030002;
    public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030003;
  }

  public static final class bool {
    private bool() {}

    public static int com_braze_enable_location_collection=0x7f050002;
    public static int com_braze_firebase_cloud_messaging_registration_enabled=0x7f050003;
    public static int com_braze_handle_push_deep_links_automatically=0x7f050004;
    public static int com_braze_push_deep_link_back_stack_activity_enabled=0x7f050005;
  }

  public static final class color {
    private color() {}

    public static int com_braze_default_notification_accent_color=0x7f060071;
    public static int ic_launcher_background_color=0x7f0600ef;
    public static int splashscreen_status_bar=0x7f0603f7;
  }

  public static final class drawable {
    private drawable() {}

    public static int bi=0x7f0800bc;
    public static int bootsplash_logo=0x7f0800bd;
    public static int com_braze_push_small_notification_icon=0x7f0800da;
    public static int ic_stat_notification=0x7f08016d;
    public static int node_modules_iamportreactnative_src_img_iamportlogo=0x7f08028f;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_down_16=0x7f080290;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_down_20=0x7f080291;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_down_24=0x7f080292;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_right_16=0x7f080293;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_right_20=0x7f080294;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_arrow_up_24=0x7f080295;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_back_24=0x7f080296;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bell_24=0x7f080297;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_cart_off_24=0x7f080298;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_home_off_24=0x7f080299;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_home_on_24=0x7f08029a;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_point_off=0x7f08029b;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_point_on=0x7f08029c;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_profile_off_24=0x7f08029d;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_bottomnavi_profile_on_24=0x7f08029e;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_breadcrumb_home_16=0x7f08029f;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_cart_24=0x7f0802a0;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_cart_80=0x7f0802a1;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_check_mark_20=0x7f0802a2;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_close_16=0x7f0802a3;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_close_24=0x7f0802a4;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_coupon_80=0x7f0802a5;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_discount_16=0x7f0802a6;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_download_20=0x7f0802a7;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_error_80=0x7f0802a8;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_favorite_on_32=0x7f0802a9;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_favoritebrand_off_24=0x7f0802aa;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_favoritebrand_on_24=0x7f0802ab;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_form_delete_24=0x7f0802ac;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_goback_16=0x7f0802ad;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_guide_16=0x7f0802ae;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_guide_24=0x7f0802af;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_help_solid_16=0x7f0802b0;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_history_80=0x7f0802b1;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_home_24=0x7f0802b2;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_like_24=0x7f0802b3;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_like_fill_24=0x7f0802b4;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_location_16=0x7f0802b5;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_minus_16=0x7f0802b6;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_mobile_confirm_20=0x7f0802b7;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_next_24=0x7f0802b8;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_pli_like_fill=0x7f0802b9;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_plus_16=0x7f0802ba;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_plus_24=0x7f0802bb;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_point_fill_16=0x7f0802bc;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_productitem_like_off_18=0x7f0802bd;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_productitem_like_on_18=0x7f0802be;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_refresh_20=0x7f0802bf;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_review_80=0x7f0802c0;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_search_20=0x7f0802c1;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_search_24=0x7f0802c2;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_send_20=0x7f0802c3;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_star_void_12=0x7f0802c4;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_star_void_white_32=0x7f0802c5;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_successcheck_circle_16=0x7f0802c6;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_up_24=0x7f0802c7;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_ic_warning_circle_16=0x7f0802c8;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_badge_event_circle=0x7f0802c9;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_badge_new_circle_lotus=0x7f0802ca;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_badge_new_type_lotus=0x7f0802cb;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_medium_selected=0x7f0802cc;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_medium_selected_disabled=0x7f0802cd;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_medium_unselected=0x7f0802ce;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_medium_unselected_disabled=0x7f0802cf;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_square_small_selected=0x7f0802d0;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_check_square_small_unselected=0x7f0802d1;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_filter_colorchip_gold=0x7f0802d2;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_filter_colorchip_mix=0x7f0802d3;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_filter_colorchip_silver=0x7f0802d4;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_graphic_alarm=0x7f0802d5;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_graphic_point=0x7f0802d6;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_kakaosymbol=0x7f0802d7;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_limitsale_soldout=0x7f0802d8;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_logo_galbenex=0x7f0802d9;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_logo_rapportlabs=0x7f0802da;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_mypage_banner_reviewpromotion=0x7f0802db;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_osalarm_aos=0x7f0802dc;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_osalarm_ios=0x7f0802dd;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_applepay=0x7f0802de;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_kakaopay=0x7f0802df;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_naverpay=0x7f0802e0;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_payco=0x7f0802e1;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_progress=0x7f0802e2;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_queenitpay=0x7f0802e3;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_payment_tosspay=0x7f0802e4;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_queenitpay_default=0x7f0802e5;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_radio_medium_selected=0x7f0802e6;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_radio_medium_unselected=0x7f0802e7;
    public static int node_modules_rapportlabs_damoaappui_dist_imageasset_png_img_splash_logo=0x7f0802e8;
    public static int node_modules_reactnavigation_elements_src_assets_backicon=0x7f0802e9;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0802ea;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_src_assets_backicon=0x7f0802eb;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_src_assets_backiconmask=0x7f0802ec;
    public static int resources_images_check=0x7f0802fe;
    public static int resources_images_collectionbackshadow=0x7f0802ff;
    public static int resources_images_ic_arrow_right_24=0x7f080300;
    public static int resources_images_ic_department_56=0x7f080301;
    public static int resources_images_ic_homeshopping_56=0x7f080302;
    public static int resources_images_ic_onlyqueenit_56=0x7f080303;
    public static int resources_images_ic_outlet_56=0x7f080304;
    public static int resources_images_ic_soho_56=0x7f080305;
    public static int resources_images_orderlineunchecked=0x7f080306;
    public static int resources_images_queeintpay_badge=0x7f080307;
    public static int resources_images_radioinactive=0x7f080308;
    public static int resources_images_shortform_pause_100=0x7f080309;
    public static int resources_images_shortform_play_100=0x7f08030a;
    public static int resources_images_swipe_up=0x7f08030b;
    public static int rn_edit_text_material=0x7f08030c;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_background=0x7f100001;
    public static int ic_launcher_foreground=0x7f100002;
    public static int ic_launcher_round=0x7f100003;
  }

  public static final class string {
    private string() {}

    public static int CODE_PUSH_APK_BUILD_TIME=0x7f130000;
    public static int CodePushDeploymentKey=0x7f130001;
    public static int CodePushPublicKey=0x7f130002;
    public static int airbridge_app_id=0x7f13001f;
    public static int appCenterAnalytics_whenToEnableAnalytics=0x7f130022;
    public static int appCenterCrashes_whenToSendCrashes=0x7f130023;
    public static int app_name=0x7f130024;
    public static int com_braze_api_key=0x7f130060;
    public static int com_braze_custom_endpoint=0x7f130061;
    public static int com_braze_firebase_cloud_messaging_sender_id=0x7f130065;
    public static int com_braze_push_deep_link_back_stack_activity_class_name=0x7f13006d;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f13005f;
    public static int default_web_client_id=0x7f130085;
    public static int facebook_app_id=0x7f1300eb;
    public static int firebase_database_url=0x7f1300f0;
    public static int gcm_defaultSenderId=0x7f1300f1;
    public static int google_api_key=0x7f1300f2;
    public static int google_app_id=0x7f1300f3;
    public static int google_crash_reporting_api_key=0x7f1300f4;
    public static int google_storage_bucket=0x7f1300f5;
    public static int kakao_ad_track_id=0x7f1300fc;
    public static int kakao_app_key=0x7f1300fd;
    public static int project_id=0x7f1301b1;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f14000c;
    public static int BootTheme=0x7f14011f;
  }
}
