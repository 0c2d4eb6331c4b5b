package br.com.calvenex.rota;

/* AAPT generated file — DO NOT EDIT */
public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080080;
    public static int ic_splash_logo = 0x7f080085;
    public static int ic_stat_route = 0x7f080086;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class xml {
    private xml() {}

    public static int device_admin = 0x7f110000;
    public static int file_paths = 0x7f110001;
    public static int network_security_config = 0x7f110002;
  }

  public static final class string {
    private string() {}

    public static int admin_description = 0x7f0e001d;
    public static int app_name = 0x7f0e001f;
  }

  public static final class color {
    private color() {}

    public static int primary = 0x7f050052;
    public static int bg = 0x7f050021;
    public static int border = 0x7f050023;
    public static int text = 0x7f050068;
    public static int ic_launcher_background = 0x7f050043;
    public static int surface = 0x7f050061;
  }

  public static final class style {
    private style() {}

    public static int Theme_PrimeRota_Splash = 0x7f0f0117;
    public static int Theme_PrimeRota = 0x7f0f0116;
  }
}
