package com.dorlelix.batterycheck.prototype;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_bateli_foreground = 0x7f040000;
    public static int ic_bateli_mark = 0x7f040001;
    public static int ic_battery = 0x7f040002;
    public static int ic_current = 0x7f040009;
    public static int ic_history = 0x7f04000a;
    public static int ic_live = 0x7f04000b;
    public static int ic_power = 0x7f04000c;
    public static int ic_settings = 0x7f04000d;
    public static int ic_temperature = 0x7f04000e;
    public static int ic_voltage = 0x7f04000f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }
}
