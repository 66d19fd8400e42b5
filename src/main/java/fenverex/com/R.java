package fenverex.com;

/**
 * Class for accessing all resources in your app. They are organized by their type, e.g. drawables,
 * strings, etc. Please access the values you need from here.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130837506;

    public static int ic_launcher_background = 2130837509;

    public static int purple_200 = 2130837512;

    public static int purple_500 = 2130837513;

    public static int purple_700 = 2130837514;

    public static int teal_200 = 2130837515;

    public static int teal_700 = 2130837516;

    public static int white = 2130837519;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968582;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_round = 2131230722;

    private mipmap() {}
  }

  public static final class string {
    public static int accept = 2131296256;

    public static int activate_key = 2131296257;

    public static int activate_section_title = 2131296258;

    public static int app_name = 2131296262;

    public static int buy_key = 2131296263;

    public static int cd_connect = 2131296271;

    public static int cd_disconnect = 2131296272;

    public static int cd_settings = 2131296273;

    public static int cd_telegram = 2131296274;

    public static int city_amsterdam = 2131296275;

    public static int country_netherlands = 2131296278;

    public static int data_disclosure_body = 2131296279;

    public static int data_disclosure_declined = 2131296280;

    public static int data_disclosure_subtitle = 2131296281;

    public static int data_disclosure_title = 2131296282;

    public static int days_left = 2131296283;

    public static int decline = 2131296284;

    public static int delete_key = 2131296287;

    public static int eula = 2131296288;

    public static int error_api_missing = 2131296289;

    public static int error_connect = 2131296290;

    public static int error_dropped = 2131296291;

    public static int error_empty_subscription = 2131296292;

    public static int error_generic = 2131296293;

    public static int error_init = 2131296294;

    public static int error_key_expired = 2131296295;

    public static int error_key_invalid = 2131296296;

    public static int error_key_used = 2131296297;

    public static int error_no_config = 2131296298;

    public static int error_provision = 2131296299;

    public static int error_rate_limit = 2131296300;

    public static int error_tun = 2131296301;

    public static int error_vpn_permission = 2131296302;

    public static int error_xray = 2131296303;

    public static int free_plan = 2131296304;

    public static int hint_blocked = 2131296305;

    public static int hint_connect = 2131296306;

    public static int hint_connecting = 2131296307;

    public static int hint_disconnect = 2131296308;

    public static int hint_split_connected = 2131296309;

    public static int hint_unlimited = 2131296310;

    public static int label_limit = 2131296313;

    public static int label_term = 2131296314;

    public static int lang_english = 2131296315;

    public static int lang_russian = 2131296316;

    public static int license_active_title = 2131296317;

    public static int license_card_hint = 2131296318;

    public static int license_days_left_label = 2131296319;

    public static int license_days_value = 2131296320;

    public static int license_valid_for = 2131296321;

    public static int license_valid_until = 2131296322;

    public static int notif_blocked = 2131296391;

    public static int notif_channel = 2131296392;

    public static int notif_connected = 2131296393;

    public static int notif_connecting = 2131296394;

    public static int notif_disconnect = 2131296395;

    public static int notif_title = 2131296396;

    public static int privacy_body = 2131296397;

    public static int privacy_link = 2131296398;

    public static int privacy_title = 2131296399;

    public static int provisioning = 2131296400;

    public static int retry = 2131296403;

    public static int settings_back = 2131296405;

    public static int settings_kill_switch = 2131296406;

    public static int settings_kill_switch_body = 2131296407;

    public static int settings_language = 2131296408;

    public static int settings_license_activate = 2131296409;

    public static int settings_license_body = 2131296410;

    public static int settings_license_cleared = 2131296411;

    public static int settings_license_hint = 2131296412;

    public static int settings_license_ok = 2131296413;

    public static int settings_license_title = 2131296414;

    public static int settings_split_tunnel = 2131296415;

    public static int settings_split_tunnel_body = 2131296416;

    public static int settings_system_vpn = 2131296417;

    public static int settings_system_vpn_hint = 2131296418;

    public static int settings_title = 2131296419;

    public static int speed_kbps = 2131296421;

    public static int speed_mbps = 2131296422;

    public static int speed_zero = 2131296423;

    public static int status_blocked = 2131296428;

    public static int status_connected = 2131296429;

    public static int status_connecting = 2131296430;

    public static int status_disconnected = 2131296431;

    public static int traffic_gb = 2131296437;

    public static int traffic_mb = 2131296438;

    public static int traffic_plan_title = 2131296439;

    public static int traffic_used_of = 2131296440;

    public static int traffic_used_title = 2131296441;

    public static int value_unlimited = 2131296442;

    public static int vpn_disclosure_body = 2131296443;

    public static int vpn_disclosure_declined = 2131296444;

    public static int vpn_disclosure_subtitle = 2131296445;

    public static int vpn_disclosure_title = 2131296446;

    public static int vpn_session = 2131296447;

    private string() {}
  }

  public static final class style {
    public static int Theme_FENVEREX = 2131361801;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int locale_config = 2131492866;

    public static int network_security_config = 2131492867;

    private xml() {}
  }
}
