package app.ixvovia.next;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.ixvovia.next.publicpreview";
  public static final String BUILD_TYPE = "release";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final boolean OWNER_BUILD = false;
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "0.97.3";
}
