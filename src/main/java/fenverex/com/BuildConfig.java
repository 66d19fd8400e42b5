package fenverex.com;

public final class BuildConfig {
    public BuildConfig() {
    }

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fenverex.com";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.9.26";
    public static final String KRYPTON_API_URL = "https://vpn-service.example";
    public static final String PRIVACY_POLICY_URL = "https://vpn-service.example/privacy.html";
}
