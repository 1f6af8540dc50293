package com.caltelix.app;

/**
 * Resource ids for launcher icons, the brand color, the wordmark drawables
 * and the app theme.
 */
public final class R {

  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tether = 0x7f0e010d;
  }

  public static final class color {
    private color() {}

    public static int brand_emerald = 0x7f050021;
  }

  public static final class drawable {
    private drawable() {}

    public static int tether_wordmark = 0x7f070080;
    public static int tether_wordmark_dark = 0x7f070081;
  }
}
