/*
 * Resolves build settings once, when the class loads, by reading public static String fields of an
 * optional BuildConfig class through reflection. Each field falls back to its fixed default when
 * the class or that field is absent. Callers only read the resulting constants or ask whether the
 * environment is master.
 */
package im.getsocial.sdk;

public class GetSocialBuildConfig {

  public static final String ENV_TESTING = "testing";
  public static final String ENV_STAGING = "staging";
  public static final String ENV_MASTER = "master";

  public static final String API_PREFIX;
  public static final String ENVIRONMENT;
  public static final String VERSION_NAME;

  static {
    // Runs once; a missing class yields null here, so every field below takes its default.
    Class buildConfig = getBuildConfig();
    API_PREFIX = getField(buildConfig, "API_PREFIX", "v24");
    ENVIRONMENT = getField(buildConfig, "ENVIRONMENT", ENV_MASTER);
    VERSION_NAME = getField(buildConfig, "VERSION_NAME", "3.3.0");
  }

  private static Class getBuildConfig() {
    Class buildConfig;
    try {
      buildConfig = Class.forName("im.getsocial.sdk.BuildConfig");
    } catch (ClassNotFoundException e) {
      // Fail silently; default values will be used
      buildConfig = null;
    }
    return buildConfig;
  }

  private static String getField(Class buildConfig, String fieldToSeek, String defaultValue) {
    if (buildConfig == null) {
      return defaultValue;
    }
    try {
      // Passing null to get works because the field is static.
      return (String) buildConfig.getField(fieldToSeek).get(null);
    } catch (NoSuchFieldException e) {
      // Fail silently; default value will be used
    } catch (IllegalAccessException e) {
      // Fail silently; default value will be used
    }
    return defaultValue;
  }

  public static boolean isMasterEnvironment() {
    // The comparison ignores case, so a BuildConfig value of "MASTER" also counts as master.
    return GetSocialBuildConfig.ENVIRONMENT.equalsIgnoreCase(ENV_MASTER);
  }
}
