package com.renroza.live;

public final class R {
  private R() {}

  public static final class color {
    public static int bg_primary = 0x7f050028;
    public static int bg_secondary = 0x7f050029;
    public static int bg_card = 0x7f050027;
    public static int bg_bubble_user = 0x7f050026;
    public static int bg_bubble_ai = 0x7f050025;
    public static int accent = 0x7f050019;
    public static int accent_blue = 0x7f05001a;
    public static int accent_deep = 0x7f05001b;
    public static int text_primary = 0x7f0502f1;
    public static int text_secondary = 0x7f0502f2;
    public static int text_muted = 0x7f0502f0;
    public static int success = 0x7f0502e9;
    public static int warning = 0x7f0502f6;
    public static int danger = 0x7f050037;

    public static int accent_translucent = 0x7f05001e;
    public static int black = 0x7f05002a;
    public static int on_accent = 0x7f0502d9;
    public static int stroke_soft = 0x7f0502e8;
    public static int transparent = 0x7f0502f5;
    public static int white = 0x7f0502f7;
    private color() {}
  }

  public static final class drawable {
    public static int ic_mic = 0x7f0700ab;
    public static int ic_mic_off = 0x7f0700ac;
    public static int ic_call = 0x7f0700a0;
    public static int ic_screen = 0x7f0700b1;
    public static int ic_settings = 0x7f0700b3;

    public static int ic_flip_camera = 0x7f0700a5;
    public static int ic_cam = 0x7f0700a1;
    public static int ic_cam_off = 0x7f0700a2;
    public static int ic_launcher_foreground = 0x7f0700a7;
    public static int ic_stop = 0x7f0700b4;

    public static int bg_orb_ring = 0x7f07008b;
    public static int bg_orb_glow = 0x7f07008a;
    public static int bg_orb_core = 0x7f070089;
    public static int bg_card = 0x7f070081;
    public static int bg_bubble_user = 0x7f070080;
    public static int bg_bubble_ai = 0x7f07007f;
    public static int bg_input = 0x7f070086;
    public static int bg_btn_primary = 0x7f07007e;
    public static int bg_btn_call = 0x7f07007b;
    public static int bg_btn_call_end = 0x7f07007c;
    public static int bg_btn_ghost = 0x7f07007d;
    public static int bg_tip = 0x7f07008c;
    public static int bg_control_btn = 0x7f070083;
    public static int bg_control_btn_active = 0x7f070084;
    public static int bg_flip_btn = 0x7f070085;

    // 状态指示点：空闲/连接/聆听/说话/错误
    public static int dot_idle = 0x7f07009c;
    public static int dot_listening = 0x7f07009d;
    public static int dot_connected = 0x7f07009a;
    public static int dot_speaking = 0x7f07009e;
    public static int dot_error = 0x7f07009b;

    public static int bg_avatar_user = 0x7f07007a;
    public static int bg_avatar_ai = 0x7f070079;

    public static int bg_chip = 0x7f070082;

    public static int bg_mode_track = 0x7f070088;
    public static int bg_mode_selected = 0x7f070087;

    private drawable() {}
  }

  public static final class id {

    public static int btn_mic = 0x7f080067;
    public static int btn_camera = 0x7f080064;
    public static int btn_screen = 0x7f080069;

    public static int btn_call = 0x7f080063;
    public static int btn_settings = 0x7f08006a;

    public static int icon_mic = 0x7f0800f0;
    public static int orb_glow = 0x7f080171;
    public static int orb_core = 0x7f080170;
    public static int orb_ring = 0x7f080172;

    public static int orb_text = 0x7f080173;
    public static int txt_timer = 0x7f080213;
    public static int icon_screen = 0x7f0800f1;
    public static int icon_camera = 0x7f0800ee;

    public static int status_dot = 0x7f0801da;

    public static int lang_row = 0x7f08010d;
    public static int btn_source_lang = 0x7f08006b;
    public static int btn_target_lang = 0x7f08006c;

    public static int tip_banner = 0x7f080201;
    public static int msg_content = 0x7f080140;
    public static int msg_text = 0x7f080141;
    public static int msg_time = 0x7f080142;
    public static int status_label = 0x7f0801db;

    public static int camera_preview = 0x7f080072;

    public static int switch_camera = 0x7f0801e1;

    public static int header = 0x7f0800e2;

    public static int btn_back = 0x7f080062;

    public static int input_api_key = 0x7f0800fa;
    public static int input_instructions = 0x7f0800fc;
    public static int input_model = 0x7f0800fd;

    public static int empty_hint = 0x7f0800be;

    public static int control_bar = 0x7f080090;
    public static int msg_avatar = 0x7f08013f;
    public static int camera_card = 0x7f080071;
    public static int btn_tip_settings = 0x7f08006d;

    public static int tv_memory_scope = 0x7f080212;
    public static int hero_hint = 0x7f0800e5;

    public static int btn_save = 0x7f080068;

    public static int btn_clear = 0x7f080065;
    public static int tv_help = 0x7f080211;
    public static int input_user = 0x7f080100;

    public static int btn_flip_camera = 0x7f080066;
    public static int message_list = 0x7f080132;
    public static int hero_title = 0x7f0800e6;

    public static int input_persona_name = 0x7f0800fe;
    public static int input_base_url = 0x7f0800fb;

    public static int input_persona_prompt = 0x7f0800ff;

    public static int hero = 0x7f0800e4;

    // 对照模式：Call/Interpret 切换
    public static int mode_switch = 0x7f080137;
    public static int mode_call = 0x7f080135;
    public static int mode_interpret = 0x7f080136;

    public static int icon_call = 0x7f0800ed;

    public static int label_call = 0x7f080108;

    public static int label_camera = 0x7f080109;
    public static int label_mic = 0x7f08010a;
    public static int label_screen = 0x7f08010b;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int activity_settings = 0x7f0b001d;
    public static int item_message = 0x7f0b002e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class style {
    public static int SettingsInput = 0x7f100152;

    public static int SettingsInputMulti = 0x7f100153;

    public static int SettingsCard = 0x7f100151;

    public static int FieldLabel = 0x7f10011c;

    public static int ScreenTitle = 0x7f100150;

    public static int Theme_MossLive = 0x7f10026d;

    private style() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001e;

    public static int settings = 0x7f0f00df;

    public static int settings_title = 0x7f0f00e2;
    public static int api_key_label = 0x7f0f001d;
    public static int base_url_label = 0x7f0f0021;
    public static int model_label = 0x7f0f0083;
    public static int instructions_label = 0x7f0f0047;
    public static int persona_name_label = 0x7f0f00cb;
    public static int persona_prompt_label = 0x7f0f00cc;
    public static int memory_scope_label = 0x7f0f0080;
    public static int user_label = 0x7f0f00fe;
    public static int user_hint = 0x7f0f00fd;

    public static int settings_subtitle = 0x7f0f00e1;

    public static int empty_hint = 0x7f0f0035;
    public static int empty_hint_interpret = 0x7f0f0036;

    public static int hero_title = 0x7f0f0043;
    public static int hero_title_interpret = 0x7f0f0044;
    public static int hero_hint_active = 0x7f0f003f;
    public static int hero_hint_idle = 0x7f0f0040;
    public static int hero_hint_interpret_active = 0x7f0f0041;
    public static int hero_hint_interpret_idle = 0x7f0f0042;

    public static int start_call = 0x7f0f00e7;
    public static int end_call = 0x7f0f0037;

    public static int mute = 0x7f0f00c2;

    public static int unmute = 0x7f0f00fc;

    public static int camera = 0x7f0f0029;
    public static int camera_on = 0x7f0f002d;
    public static int camera_back = 0x7f0f002a;

    public static int settings_help = 0x7f0f00e0;

    public static int clear = 0x7f0f0031;
    public static int me = 0x7f0f007f;
    public static int assistant = 0x7f0f0020;
    public static int camera_front = 0x7f0f002c;

    public static int camera_default_label = 0x7f0f002b;

    public static int flip_camera = 0x7f0f003d;

    public static int permission_needed = 0x7f0f00ca;
    public static int permission_camera_needed = 0x7f0f00c9;

    public static int save = 0x7f0f00cf;

    public static int set_api_key_first = 0x7f0f00de;

    public static int status_idle = 0x7f0f00ee;
    public static int status_thinking = 0x7f0f00f6;
    public static int status_listening = 0x7f0f00f1;
    public static int status_speaking = 0x7f0f00f5;
    public static int status_ready = 0x7f0f00f3;
    public static int status_error = 0x7f0f00ed;
    public static int status_reconnecting = 0x7f0f00f4;
    public static int status_connecting = 0x7f0f00eb;
    public static int status_ended = 0x7f0f00ec;
    public static int status_muted = 0x7f0f00f2;
    public static int status_tool = 0x7f0f00f7;
    public static int status_cap_reconnect = 0x7f0f00ea;
    public static int status_interpret_ready = 0x7f0f00ef;
    public static int status_interpreting = 0x7f0f00f0;

    public static int screen_share_notification_channel = 0x7f0f00d3;
    public static int screen_share_notification_text = 0x7f0f00d4;
    public static int screen_share_notification_title = 0x7f0f00d5;

    public static int screen_sharing = 0x7f0f00d7;

    public static int screen_share = 0x7f0f00d0;
    public static int screen_share_cancelled = 0x7f0f00d1;
    public static int screen_share_failed = 0x7f0f00d2;
    public static int screen_share_only_in_call = 0x7f0f00d6;

    public static int go_settings = 0x7f0f003e;
    public static int api_key_hint = 0x7f0f001c;

    public static int no_api_key_tip = 0x7f0f00c3;
    public static int session_cap_reconnect = 0x7f0f00dd;
    // 对照模式
    public static int mode_call = 0x7f0f0081;
    public static int mode_interpret = 0x7f0f0082;
    public static int speaker_source = 0x7f0f00e5;
    public static int speaker_target = 0x7f0f00e6;
    public static int start_interpret = 0x7f0f00e8;
    public static int confirm_end_call = 0x7f0f0033;
    public static int confirm_end_interpret = 0x7f0f0034;
    public static int switch_mode_end_first = 0x7f0f00f9;
    public static int interpreting_ended = 0x7f0f0048;
    public static int stop_before_settings = 0x7f0f00f8;
    public static int pick_source_lang = 0x7f0f00cd;
    public static int pick_target_lang = 0x7f0f00ce;

    public static int lang_same_warning = 0x7f0f0057;

    public static int server_closing_hint = 0x7f0f00dc;
    public static int call_ended = 0x7f0f0028;

    public static int tool_weather_querying = 0x7f0f00fb;
    public static int tool_weather_failed = 0x7f0f00fa;

    public static int lang_auto = 0x7f0f004a;

    public static int lang_en = 0x7f0f004d;

    public static int lang_zh = 0x7f0f0059;

    public static int lang_ja = 0x7f0f0052;

    public static int lang_ko = 0x7f0f0053;

    public static int lang_es = 0x7f0f004e;

    public static int lang_fr = 0x7f0f004f;

    public static int lang_de = 0x7f0f004b;

    public static int lang_ru = 0x7f0f0056;

    public static int lang_pt = 0x7f0f0055;

    public static int lang_it = 0x7f0f0051;

    public static int lang_tr = 0x7f0f0058;

    public static int lang_id = 0x7f0f0050;

    public static int lang_ms = 0x7f0f0054;

    public static int lang_el = 0x7f0f004c;

    private string() {}
  }
}
