package ag.redcomtv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ag.redcomtv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ga";
  public static final int VERSION_CODE = 3565;
  public static final String VERSION_NAME = "3.0.3565";
}
