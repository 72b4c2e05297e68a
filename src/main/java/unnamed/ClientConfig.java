package unnamed;

/**
 * Central client configuration and login status.
 */
public final class ClientConfig {

    // Client version
    public static String version = "1.0." + 0;
    // Platform ID
    public static String platform = "J2ME";
    // Build tag
    public static String buildTag = "";
    // Parent domain (after @ sign)
    public static String domain = "vendor.example";
    // URL of the IMPS server
    public static String serverUrl = "http://im-gateway.example";
    // Time to live for a session
    public static String timeToLive = "2100";

    // Descriptions from the service provider info
    public static StringList spInfoDescriptions = new StringList();
    // Client id
    public static String clientId = "wv:j2me-" + version + "-" + buildTag + "@" + platform;
    // Login status
    public static boolean loggedIn = false;
    // true if client is enabled and ready to use
    public static boolean enabled = false;

    // User name
    public static String userName = "";
    // password
    public static String password = "";
    public static String serverPollMin;

    public static byte state = 0;
    public static String salesUrl = "http://vendor.example/dl/sales";

    // timeout for transactions (ca. 3 mins)
    public static int transactionTimeout = 3 * 60 * 1000;

    // ------------------------------------------------------------------------------------------
    public ClientConfig() {
    }

    // ------------------------------------------------------------------------------------------
    public static void reset() {
        timeToLive = "300";
        spInfoDescriptions.clear();
        loggedIn = false;
        serverPollMin = null;
    }
}
