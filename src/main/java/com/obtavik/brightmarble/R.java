package com.obtavik.brightmarble;

public final class R {
  private R() {}

  public static final class anim {
    public static final int alpha_animation = 2130771980;

    private anim() {}
  }

  public static final class color {
    public static final int black = 2131034145;
    public static final int ic_launcher_background = 2131034217;
    public static final int purple_200 = 2131034851;
    public static final int purple_500 = 2131034852;
    public static final int purple_700 = 2131034853;
    public static final int teal_200 = 2131034866;
    public static final int teal_700 = 2131034867;
    public static final int white = 2131034870;

    private color() {}
  }

  public static final class drawable {
    public static final int abc1 = 2131165225;
    public static final int border = 2131165307;
    public static final int btn_border = 2131165308;
    public static final int circle_green = 2131165317;
    public static final int circle_red = 2131165318;
    public static final int ic_baseline_watch_24 = 2131165346;
    public static final int ic_launcher_foreground = 2131165350;
    public static final int nointernet_img = 2131165418;
    public static final int rc_img = 2131165431;
    public static final int toast_background = 2131165433;

    private drawable() {}
  }

  public static final class id {
    public static final int activity_main_webview = 2131230790;
    public static final int status_circle = 2131231145;
    public static final int swipe_refresh_layout = 2131231151;
    public static final int toast_text = 2131231186;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;
    public static final int activity_no_internet = 2131427357;
    public static final int activity_splash = 2131427358;
    public static final int custom_toast = 2131427360;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;
    public static final int ic_launcher_foreground = 2131558401;
    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131755036;
    public static final int gcm_defaultSenderId = 2131755072;
    public static final int google_api_key = 2131755073;
    public static final int google_app_id = 2131755074;
    public static final int google_crash_reporting_api_key = 2131755075;
    public static final int google_storage_bucket = 2131755076;
    public static final int install_on_watch = 2131755079;
    public static final int open_activity = 2131755180;
    public static final int project_id = 2131755186;

    private string() {}
  }

  public static final class style {
    public static final int Theme_brightmarble = 2131821161;

    private style() {}
  }
}
