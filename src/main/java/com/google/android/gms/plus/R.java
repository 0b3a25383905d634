package com.google.android.gms.plus;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_plusone_medium_off_client;
    public static int ic_plusone_small_off_client;
    public static int ic_plusone_standard_off_client;
    public static int ic_plusone_tall_off_client;

    static {
      ic_plusone_medium_off_client = 0x7f07006d;
      ic_plusone_small_off_client = 0x7f07006e;
      ic_plusone_standard_off_client = 0x7f07006f;
      ic_plusone_tall_off_client = 0x7f070070;
    }

    private drawable() {}
  }
}
