package com.syvero.claw.global;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;

    public static int colorPrimaryDark = 0x7f060037;

    public static int iconBackground = 0x7f060085;

    public static int splashscreen_background = 0x7f060325;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_avatars_1 = 0x7f080078;

    public static int assets_avatars_2 = 0x7f080079;

    public static int assets_avatars_3 = 0x7f08007a;

    public static int assets_avatars_4 = 0x7f08007b;

    public static int assets_avatars_5 = 0x7f08007c;

    public static int assets_avatars_6 = 0x7f08007d;

    public static int assets_avatars_7 = 0x7f08007e;

    public static int assets_avatars_codebuddy = 0x7f08007f;

    public static int assets_avatars_datawise = 0x7f080080;

    public static int assets_avatars_maxclaw = 0x7f080081;

    public static int assets_avatars_mediamaker = 0x7f080082;

    public static int assets_avatars_planmaster = 0x7f080083;

    public static int assets_avatars_researcher = 0x7f080084;

    public static int assets_cloudpaid_creationcomputer = 0x7f080085;

    public static int assets_connectors_figma_google_calendar = 0x7f080086;

    public static int assets_connectors_figma_google_docs = 0x7f080087;

    public static int assets_connectors_figma_google_drive = 0x7f080088;

    public static int assets_connectors_figma_google_forms = 0x7f080089;

    public static int assets_connectors_figma_google_sheets = 0x7f08008a;

    public static int assets_connectors_figma_yuque = 0x7f08008b;

    public static int assets_devicewhiteright = 0x7f08008c;

    public static int assets_icons_contextweb_agentspace = 0x7f08008d;

    public static int assets_icons_contextweb_browserhost = 0x7f08008e;

    public static int assets_icons_contextweb_claude = 0x7f08008f;

    public static int assets_icons_contextweb_codex = 0x7f080090;

    public static int assets_icons_contextweb_localcontext = 0x7f080091;

    public static int assets_icons_contextweb_portablememory = 0x7f080092;

    public static int assets_icons_filebrowsermenubutton3x = 0x7f080093;

    public static int assets_icons_fileshome_externaldrive = 0x7f080094;

    public static int assets_icons_im_connect_feishu = 0x7f080095;

    public static int assets_icons_im_connect_wecom = 0x7f080096;

    public static int assets_icons_macosfolderempty = 0x7f080097;

    public static int assets_icons_macosfolderfull = 0x7f080098;

    public static int assets_icons_photoalbumemptyicon = 0x7f080099;

    public static int assets_icons_photopreview_addtoalbum = 0x7f08009a;

    public static int assets_icons_photopreview_download = 0x7f08009b;

    public static int assets_images_appsdesign_operationsicon = 0x7f08009c;

    public static int assets_images_appsdesign_photosicon = 0x7f08009d;

    public static int assets_images_icon = 0x7f08009e;

    public static int assets_images_photobackupglow = 0x7f08009f;

    public static int assets_images_photobackupglowdark = 0x7f0800a0;

    public static int assets_images_recommendedapps_photosbannerfigma = 0x7f0800a1;

    public static int assets_images_splashicon = 0x7f0800a2;

    public static int assets_images_welcomelogo = 0x7f0800a3;

    public static int assets_onboarding_devicesetup_btguidememo = 0x7f0800a4;

    public static int assets_onboarding_devicesetup_btguidephone = 0x7f0800a5;

    public static int assets_onboarding_devicesetup_cloudhost = 0x7f0800a6;

    public static int assets_onboarding_devicesetup_cloudhostfailed = 0x7f0800a7;

    public static int assets_onboarding_devicesetup_memodevice = 0x7f0800a8;

    public static int assets_onboarding_devicesetup_particlescanfallback = 0x7f0800a9;

    public static int assets_paymentconfirmation_paypal = 0x7f0800aa;

    public static int assets_profile_accountwarningdark = 0x7f0800ab;

    public static int assets_profile_accountwarninglight = 0x7f0800ac;

    public static int components_auth_assets_google = 0x7f0800d0;

    public static int ic_launcher_background = 0x7f080143;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801de;

    public static int node_modules_exporouter_assets_error = 0x7f0801df;

    public static int node_modules_exporouter_assets_file = 0x7f0801e0;

    public static int node_modules_exporouter_assets_forward = 0x7f0801e1;

    public static int node_modules_exporouter_assets_pkg = 0x7f0801e2;

    public static int node_modules_exporouter_assets_sitemap = 0x7f0801e3;

    public static int node_modules_exporouter_assets_unmatched = 0x7f0801e4;

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0801e5;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0801e6;

    public static int node_modules_reactnativecalendars_src_img_down = 0x7f0801e7;

    public static int node_modules_reactnativecalendars_src_img_up = 0x7f0801e8;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801e9;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801ea;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801eb;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801ec;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801ed;

    public static int rn_edit_text_material = 0x7f080203;

    public static int splashscreen_logo = 0x7f080212;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_background = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class raw {
    private raw() {}

    public static int assets_cloudpaid_clearedcloud = 0x7f120000;

    public static int assets_cloudpaid_creationback = 0x7f120001;

    public static int assets_cloudpaid_creationcheck = 0x7f120002;

    public static int assets_cloudpaid_creationpending = 0x7f120003;

    public static int assets_cloudpaid_creationspinner = 0x7f120004;

    public static int assets_cloudpaid_expirytexture = 0x7f120005;

    public static int assets_cloudpaid_noticecloud = 0x7f120006;

    public static int assets_cloudpaid_noticetexture = 0x7f120007;

    public static int assets_cloudpaid_purchasetexture = 0x7f120008;

    public static int assets_cloudpaid_recoverycloud = 0x7f120009;

    public static int assets_cloudpaid_recoveryplus = 0x7f12000a;

    public static int assets_cloudpaid_recoverytexture = 0x7f12000b;

    public static int assets_connectors_figma_ahrefs = 0x7f12000c;

    public static int assets_connectors_figma_airtable = 0x7f12000d;

    public static int assets_connectors_figma_aliyun_bailian = 0x7f12000e;

    public static int assets_connectors_figma_alpaca = 0x7f12000f;

    public static int assets_connectors_figma_amap = 0x7f120010;

    public static int assets_connectors_figma_apify = 0x7f120011;

    public static int assets_connectors_figma_apollo = 0x7f120012;

    public static int assets_connectors_figma_apple_health = 0x7f120013;

    public static int assets_connectors_figma_asana = 0x7f120014;

    public static int assets_connectors_figma_atlassian = 0x7f120015;

    public static int assets_connectors_figma_attio = 0x7f120016;

    public static int assets_connectors_figma_aws = 0x7f120017;

    public static int assets_connectors_figma_baidu_map = 0x7f120018;

    public static int assets_connectors_figma_bambu = 0x7f120019;

    public static int assets_connectors_figma_beehiiv = 0x7f12001a;

    public static int assets_connectors_figma_benchling = 0x7f12001b;

    public static int assets_connectors_figma_bluesky = 0x7f12001c;

    public static int assets_connectors_figma_buffer = 0x7f12001d;

    public static int assets_connectors_figma_calendly = 0x7f12001e;

    public static int assets_connectors_figma_canva = 0x7f12001f;

    public static int assets_connectors_figma_cast = 0x7f120020;

    public static int assets_connectors_figma_clickup = 0x7f120021;

    public static int assets_connectors_figma_clio = 0x7f120022;

    public static int assets_connectors_figma_cnb = 0x7f120023;

    public static int assets_connectors_figma_composio = 0x7f120024;

    public static int assets_connectors_figma_confluence = 0x7f120025;

    public static int assets_connectors_figma_contentful = 0x7f120026;

    public static int assets_connectors_figma_custom_mcp = 0x7f120027;

    public static int assets_connectors_figma_dify = 0x7f120028;

    public static int assets_connectors_figma_dingtalk = 0x7f120029;

    public static int assets_connectors_figma_discord = 0x7f12002a;

    public static int assets_connectors_figma_dlna = 0x7f12002b;

    public static int assets_connectors_figma_dnanexus = 0x7f12002c;

    public static int assets_connectors_figma_dropbox = 0x7f12002d;

    public static int assets_connectors_figma_facebook_messenger = 0x7f12002e;

    public static int assets_connectors_figma_facebook_pages = 0x7f12002f;

    public static int assets_connectors_figma_feishu = 0x7f120030;

    public static int assets_connectors_figma_figma = 0x7f120031;

    public static int assets_connectors_figma_finviz = 0x7f120032;

    public static int assets_connectors_figma_firebase = 0x7f120033;

    public static int assets_connectors_figma_firecrawl = 0x7f120034;

    public static int assets_connectors_figma_flomo = 0x7f120035;

    public static int assets_connectors_figma_fmp = 0x7f120036;

    public static int assets_connectors_figma_fxiaoke = 0x7f120037;

    public static int assets_connectors_figma_ghost = 0x7f120038;

    public static int assets_connectors_figma_gitee = 0x7f120039;

    public static int assets_connectors_figma_github = 0x7f12003a;

    public static int assets_connectors_figma_gitlab = 0x7f12003b;

    public static int assets_connectors_figma_gmail = 0x7f12003c;

    public static int assets_connectors_figma_google_ads = 0x7f12003d;

    public static int assets_connectors_figma_google_analytics = 0x7f12003e;

    public static int assets_connectors_figma_google_cloud = 0x7f12003f;

    public static int assets_connectors_figma_google_photos = 0x7f120040;

    public static int assets_connectors_figma_google_search_console = 0x7f120041;

    public static int assets_connectors_figma_google_tag_manager = 0x7f120042;

    public static int assets_connectors_figma_google_workspace_admin = 0x7f120043;

    public static int assets_connectors_figma_gumroad = 0x7f120044;

    public static int assets_connectors_figma_home_assistant = 0x7f120045;

    public static int assets_connectors_figma_hubspot = 0x7f120046;

    public static int assets_connectors_figma_instagram = 0x7f120047;

    public static int assets_connectors_figma_jira = 0x7f120048;

    public static int assets_connectors_figma_jotform = 0x7f120049;

    public static int assets_connectors_figma_kit = 0x7f12004a;

    public static int assets_connectors_figma_klaviyo = 0x7f12004b;

    public static int assets_connectors_figma_lark = 0x7f12004c;

    public static int assets_connectors_figma_latchbio = 0x7f12004d;

    public static int assets_connectors_figma_lexiang = 0x7f12004e;

    public static int assets_connectors_figma_linear = 0x7f12004f;

    public static int assets_connectors_figma_linkedin = 0x7f120050;

    public static int assets_connectors_figma_mailchimp = 0x7f120051;

    public static int assets_connectors_figma_meta_ads = 0x7f120052;

    public static int assets_connectors_figma_microsoft_excel = 0x7f120053;

    public static int assets_connectors_figma_microsoft_teams = 0x7f120054;

    public static int assets_connectors_figma_monday = 0x7f120055;

    public static int assets_connectors_figma_moonraker = 0x7f120056;

    public static int assets_connectors_figma_n8n = 0x7f120057;

    public static int assets_connectors_figma_nas = 0x7f120058;

    public static int assets_connectors_figma_netlify = 0x7f120059;

    public static int assets_connectors_figma_nextcloud = 0x7f12005a;

    public static int assets_connectors_figma_notion = 0x7f12005b;

    public static int assets_connectors_figma_obsidian = 0x7f12005c;

    public static int assets_connectors_figma_octoprint = 0x7f12005d;

    public static int assets_connectors_figma_onedrive = 0x7f12005e;

    public static int assets_connectors_figma_onvif = 0x7f12005f;

    public static int assets_connectors_figma_outlook = 0x7f120060;

    public static int assets_connectors_figma_pagespeed = 0x7f120061;

    public static int assets_connectors_figma_pipedrive = 0x7f120062;

    public static int assets_connectors_figma_plaud_cloud = 0x7f120063;

    public static int assets_connectors_figma_posthog = 0x7f120064;

    public static int assets_connectors_figma_powershell = 0x7f120065;

    public static int assets_connectors_figma_prusalink = 0x7f120066;

    public static int assets_connectors_figma_quickbooks = 0x7f120067;

    public static int assets_connectors_figma_render = 0x7f120068;

    public static int assets_connectors_figma_resend = 0x7f120069;

    public static int assets_connectors_figma_salesforce = 0x7f12006a;

    public static int assets_connectors_figma_semrush = 0x7f12006b;

    public static int assets_connectors_figma_sentry = 0x7f12006c;

    public static int assets_connectors_figma_sharepoint = 0x7f12006d;

    public static int assets_connectors_figma_shopify = 0x7f12006e;

    public static int assets_connectors_figma_signnow = 0x7f12006f;

    public static int assets_connectors_figma_slack = 0x7f120070;

    public static int assets_connectors_figma_square = 0x7f120071;

    public static int assets_connectors_figma_strapi = 0x7f120072;

    public static int assets_connectors_figma_stripe = 0x7f120073;

    public static int assets_connectors_figma_supabase = 0x7f120074;

    public static int assets_connectors_figma_tapd = 0x7f120075;

    public static int assets_connectors_figma_teable = 0x7f120076;

    public static int assets_connectors_figma_telegram = 0x7f120077;

    public static int assets_connectors_figma_tencent_cloud = 0x7f120078;

    public static int assets_connectors_figma_tencent_docs = 0x7f120079;

    public static int assets_connectors_figma_tencent_wesurvey = 0x7f12007a;

    public static int assets_connectors_figma_truthsocial = 0x7f12007b;

    public static int assets_connectors_figma_twilio = 0x7f12007c;

    public static int assets_connectors_figma_typeform = 0x7f12007d;

    public static int assets_connectors_figma_vercel = 0x7f12007e;

    public static int assets_connectors_figma_volcengine = 0x7f12007f;

    public static int assets_connectors_figma_wechat = 0x7f120080;

    public static int assets_connectors_figma_wecom = 0x7f120081;

    public static int assets_connectors_figma_weiyun = 0x7f120082;

    public static int assets_connectors_figma_weread = 0x7f120083;

    public static int assets_connectors_figma_whatsapp = 0x7f120084;

    public static int assets_connectors_figma_wordpress = 0x7f120085;

    public static int assets_connectors_figma_wps_365 = 0x7f120086;

    public static int assets_connectors_figma_x = 0x7f120087;

    public static int assets_connectors_figma_xero = 0x7f120088;

    public static int assets_connectors_figma_youtube = 0x7f120089;

    public static int assets_connectors_figma_zoom = 0x7f12008a;

    public static int assets_creditspurchase_credits = 0x7f12008b;

    public static int assets_creditspurchase_creditsempty = 0x7f12008c;

    public static int assets_creditspurchase_texture = 0x7f12008d;

    public static int assets_icons_contextselection_close = 0x7f12008e;

    public static int assets_icons_contextselection_delete = 0x7f12008f;

    public static int assets_icons_contextselection_detail = 0x7f120090;

    public static int assets_icons_contextselection_download = 0x7f120091;

    public static int assets_icons_contextselection_duplicate = 0x7f120092;

    public static int assets_icons_contextselection_moveto = 0x7f120093;

    public static int assets_icons_contextselection_rename = 0x7f120094;

    public static int assets_icons_contextweb_records = 0x7f120095;

    public static int assets_icons_im_list_dingtalk = 0x7f120096;

    public static int assets_icons_im_list_discord = 0x7f120097;

    public static int assets_icons_im_list_feishu = 0x7f120098;

    public static int assets_icons_im_list_slack = 0x7f120099;

    public static int assets_icons_im_list_telegram = 0x7f12009a;

    public static int assets_icons_im_list_wechat = 0x7f12009b;

    public static int assets_icons_im_list_wecomblue = 0x7f12009c;

    public static int assets_icons_im_list_wecombubbles = 0x7f12009d;

    public static int assets_icons_im_list_wecomgreen = 0x7f12009e;

    public static int assets_icons_im_list_wecomorange = 0x7f12009f;

    public static int assets_icons_im_list_wecomyellow = 0x7f1200a0;

    public static int assets_icons_im_wechat = 0x7f1200a1;

    public static int assets_icons_meeting_summarysparkle = 0x7f1200a2;

    public static int assets_icons_payment_alipay = 0x7f1200a3;

    public static int assets_icons_wifi = 0x7f1200a4;

    public static int assets_images_appsdesign_menu = 0x7f1200a5;

    public static int assets_images_appsdesign_recommendedadd = 0x7f1200a6;

    public static int assets_images_appsdesign_recommendedmore = 0x7f1200a7;

    public static int assets_officeviewer_libs_docxpreviewminjs = 0x7f1200a8;

    public static int assets_officeviewer_libs_jszipminjs = 0x7f1200a9;

    public static int assets_officeviewer_libs_pptxpreviewumdjs = 0x7f1200aa;

    public static int assets_officeviewer_libs_xlsxfullminjs = 0x7f1200ab;

    public static int assets_onboarding_devicesetup_choicechevron = 0x7f1200ac;

    public static int assets_onboarding_devicesetup_cloudchoice = 0x7f1200ad;

    public static int assets_onboarding_devicesetup_particlescan = 0x7f1200ae;

    public static int assets_onboarding_devicesetup_preparationbluetooth = 0x7f1200af;

    public static int assets_onboarding_devicesetup_preparationpower = 0x7f1200b0;

    public static int assets_onboarding_devicesetup_wifinetwork = 0x7f1200b1;

    public static int assets_onboarding_devicesetup_wifisecured = 0x7f1200b2;

    public static int assets_paymentconfirmation_alipay = 0x7f1200b3;

    public static int assets_paymentconfirmation_close = 0x7f1200b4;

    public static int assets_paymentconfirmation_radioselected = 0x7f1200b5;

    public static int assets_paymentconfirmation_radiounselected = 0x7f1200b6;

    public static int assets_paymentconfirmation_wechat = 0x7f1200b7;

    public static int components_auth_assets_appleblack = 0x7f1200ba;

    public static int components_auth_assets_wechat = 0x7f1200bb;

    public static int i18n_localeassets_dejson = 0x7f1200bd;

    public static int i18n_localeassets_esjson = 0x7f1200be;

    public static int i18n_localeassets_frjson = 0x7f1200bf;

    public static int i18n_localeassets_itjson = 0x7f1200c0;

    public static int i18n_localeassets_jajson = 0x7f1200c1;

    public static int i18n_localeassets_kojson = 0x7f1200c2;

    public static int i18n_localeassets_zhtwjson = 0x7f1200c3;

    public static int keep = 0x7f1200c4;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f1200c5;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f1200c6;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f1200c7;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f1200c8;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f1200c9;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f1200ca;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f1200cb;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f1200cc;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f1200cd;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f1200ce;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f1200cf;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f1200d0;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f1200d1;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f1200d2;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f1200d3;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f1200d4;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f1200d5;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f1200d6;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f1200d7;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;

    public static int expo_splash_screen_resize_mode = 0x7f1300b9;

    public static int expo_splash_screen_status_bar_translucent = 0x7f1300ba;

    public static int expo_system_ui_user_interface_style = 0x7f1300bb;

    public static int react_native_dev_server_ip = 0x7f13015c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f140245;
  }
}
