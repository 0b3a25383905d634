package com.jalnodor.dwarfs;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notification = 0x7f07006c;

    public static int icon = 0x7f070071;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher;
    public static int ic_launcher_foreground;
    public static int ic_launcher_round;

    static {
      ic_launcher = 0x7f0c0000;
      ic_launcher_foreground = 0x7f0c0001;
      ic_launcher_round = 0x7f0c0002;
    }

    private mipmap() {}
  }

  public static final class string {
    public static int app_id;
    public static int app_name;
    public static int client_id;
    public static int facebook_app_id;
    public static int package_name;

    static {
      app_id = 0x7f0e001b;
      app_name = 0x7f0e001c;
      client_id = 0x7f0e001d;
      facebook_app_id = 0x7f0e0030;
      package_name = 0x7f0e0031;
    }

    private string() {}
  }

  public static final class style {
    public static int Theme_One;
    public static int Theme_Transparent;

    static {
      Theme_One = 0x7f0f0113;
      Theme_Transparent = 0x7f0f0114;
    }

    private style() {}
  }
}
