package obraro.com.obraro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "obraro.com.obraro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.4.46";
}
