package com.calberix.Healio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f060035;

    public static int colorPrimaryDark=0x7f060036;

    public static int iconBackground=0x7f06007e;

    public static int splashscreen_background=0x7f06031e;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_companion_amanismall=0x7f080077;

    public static int assets_images_companion_kitosmall=0x7f080078;

    public static int assets_images_companion_lumasmall=0x7f080079;

    public static int assets_images_companion_mirismall=0x7f08007a;

    public static int assets_images_companion_stage_amani=0x7f08007b;

    public static int assets_images_companion_stage_amanispeaking=0x7f08007c;

    public static int assets_images_companion_stage_kito=0x7f08007d;

    public static int assets_images_companion_stage_kitospeaking=0x7f08007e;

    public static int assets_images_companion_stage_luma=0x7f08007f;

    public static int assets_images_companion_stage_lumaspeaking=0x7f080080;

    public static int assets_images_companion_stage_miri=0x7f080081;

    public static int assets_images_companion_stage_mirispeaking=0x7f080082;

    public static int assets_images_dr_lina_app_icon=0x7f080083;

    public static int assets_images_dr_lina_final=0x7f080084;

    public static int assets_images_drlinasymbol=0x7f080085;

    public static int assets_images_google_logo=0x7f080086;

    public static int assets_images_wallpapers_amber_lantern=0x7f080087;

    public static int assets_images_wallpapers_azure_butterfly=0x7f080088;

    public static int assets_images_wallpapers_blue_daisy=0x7f080089;

    public static int assets_images_wallpapers_botanical_green=0x7f08008a;

    public static int assets_images_wallpapers_campfire_night=0x7f08008b;

    public static int assets_images_wallpapers_celestial_eclipse=0x7f08008c;

    public static int assets_images_wallpapers_plain_black=0x7f08008d;

    public static int assets_images_wallpapers_plain_green=0x7f08008e;

    public static int assets_images_wallpapers_plain_white=0x7f08008f;

    public static int assets_images_wallpapers_sunset_palm=0x7f080090;

    public static int ic_companion_amani=0x7f080113;

    public static int ic_companion_arrow=0x7f080114;

    public static int ic_companion_kito=0x7f080115;

    public static int ic_companion_luma=0x7f080116;

    public static int ic_companion_miri=0x7f080117;

    public static int ic_companion_pulse=0x7f080118;

    public static int ic_drlina_notification=0x7f080119;

    public static int ic_launcher_background=0x7f08011c;

    public static int node_modules_exporouter_assets_arrow_down=0x7f0801b1;

    public static int node_modules_exporouter_assets_error=0x7f0801b2;

    public static int node_modules_exporouter_assets_file=0x7f0801b3;

    public static int node_modules_exporouter_assets_forward=0x7f0801b4;

    public static int node_modules_exporouter_assets_pkg=0x7f0801b5;

    public static int node_modules_exporouter_assets_sitemap=0x7f0801b6;

    public static int node_modules_exporouter_assets_unmatched=0x7f0801b7;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801b8;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801b9;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801ba;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801bb;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801bc;

    public static int rn_edit_text_material=0x7f0801ce;

    public static int splashscreen_logo=0x7f0801d0;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;

    public static int ic_launcher_foreground=0x7f100001;

    public static int ic_launcher_monochrome=0x7f100002;

    public static int ic_launcher_round=0x7f100003;
  }

  public static final class raw {
    private raw() {}

    public static int assets_images_companion_amaniwoof=0x7f120000;

    public static int assets_images_companion_arrow=0x7f120001;

    public static int assets_images_companion_kitohoot=0x7f120002;

    public static int assets_images_companion_lumapurr=0x7f120003;

    public static int assets_images_companion_mirichitter=0x7f120004;

    public static int assets_sounds_drlinaready=0x7f120005;

    public static int keep=0x7f120007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f120008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f120009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f12000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f12000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f12000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f12000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f12000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f12000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f120010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f120011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f120012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f120013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f120014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f120015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f120016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f120017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f120018;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f120019;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f12001a;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f13001d;

    public static int default_web_client_id=0x7f130065;

    public static int expo_runtime_version=0x7f1300ae;

    public static int expo_splash_screen_resize_mode=0x7f1300af;

    public static int expo_splash_screen_status_bar_translucent=0x7f1300b0;

    public static int expo_system_ui_user_interface_style=0x7f1300b1;

    public static int gcm_defaultSenderId=0x7f1300b9;

    public static int google_api_key=0x7f1300ba;

    public static int google_app_id=0x7f1300bb;

    public static int google_crash_reporting_api_key=0x7f1300bc;

    public static int google_storage_bucket=0x7f1300bd;

    public static int project_id=0x7f130143;

    public static int react_native_dev_server_ip=0x7f130145;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f14000d;

    public static int Theme_App_SplashScreen=0x7f140242;

    public static int Theme_DrLina_Companion=0x7f140263;
  }
}
