package lorvilia.opencart.mobikul;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mdcomputers.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pawan";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.05";
  // Field from build type: release
  public static final boolean MOBIKUL_APP = false;
}
