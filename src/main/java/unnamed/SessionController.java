package unnamed;

/**
 * API endpoint class for the WV client api.
 * <p/>
 * This class is responsible for:
 * <ul>
 * <li>Opening a transport connection to the server</li>
 * <li>Disconnecting from the server</li>
 * <li>Login process</li>
 * <li>Processingg the result of client requests and responses from the server</li>
 * </ul>
 */
public final class SessionController {
    // http connector
    public static WvHttpConnector transport;

    private static int requestCounter = 0;

    // --------------------------------------------------------------------------------
    /**
     * constructor starts a new http connector session
     */
    public SessionController() {
        transport = new WvHttpConnector();
    }

    // --------------------------------------------------------------------------------
    /**
     * Starts a new http connector transport session
     */
    public static void reset() {
        transport.startSession();
    }

    // --------------------------------------------------------------------------------
    /**
     * Closes the transport connection and resets the client
     */
    public static void disconnect() {
        try {
            transport.stopSession();
            ClientConfig.reset();
        } catch (Exception e) {
            // nothing we can do
        }
    }

    // --------------------------------------------------------------------------------
    /**
     * This method is called when the client receives a response from the server.
     * It logs the callback code and disconnects for every code other than 16.
     *
     * @param callbackCode enumerated callback code constant (integer))
     */
    public static void onCallback(int callbackCode) {
        // inform client
        log("API CALLBACK : " + callbackCode);
        // switch callback code
        switch (callbackCode) {
            case 16:
                break;
            default:
                // disconnect
                disconnect();
                break;
        }
    }

    public static String login() {
        // creating login request
        String trid = null;
        if (!ClientConfig.loggedIn) {
            trid = nextRequestId();
            ClientConfig.userName = ClientConfig.userName.toLowerCase();
            if (ClientConfig.userName.indexOf("@") == -1) {
                ClientConfig.userName += "@" + ClientConfig.domain;
            }
            if (ClientConfig.userName.indexOf("wv:") == -1) {
                ClientConfig.userName = "wv:" + ClientConfig.userName;
            }
            String request =
                    "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\">" +
                            "<Session>" +
                            "<SessionDescriptor>" +
                            "<SessionType>Outband</SessionType>" +
                            "</SessionDescriptor>" +
                            "<Transaction>" +
                            "<TransactionDescriptor>" +
                            "<TransactionMode>Request</TransactionMode>" +
                            "<TransactionID>" + trid + "</TransactionID>" +
                            "</TransactionDescriptor>" +
                            "<TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WV-TRC1.2\">" +
                            "<Login-Request>" +
                            "<UserID>" + xmlEscape(ClientConfig.userName) + "</UserID>" +
                            "<ClientID><URL>" + ClientConfig.clientId + "</URL></ClientID>" +
                            "<Password>" + xmlEscape(ClientConfig.password) + "</Password>" +
                            "<TimeToLive>" + ClientConfig.timeToLive + "</TimeToLive>" +
                            "<SessionCookie>VENDOR_COOKIE</SessionCookie>" +
                            "</Login-Request>" +
                            "</TransactionContent>" +
                            "</Transaction>" +
                            "</Session>" +
                            "</WV-CSP-Message>";
            WvHttpConnector.enqueueRequest(trid, request, 16);
        }
        return trid;
    }

    // --------------------------------------------------------------------------------
    /**
     * Returns the next transaction id
     */
    private static String nextRequestId() {
        requestCounter++;
        return "" + requestCounter;
    }

    // --------------------------------------------------------------------------------
    /**
     * Debug output
     *
     * @param x the text to output
     */
    public static void log(String x) {
        System.out.println(x);
    }

    private static String xmlEscape(String s) {
        if (s == null) {
            // we handle null properly, by returning null
            return null;
        }
        // this handles an empty string, too
        if (s.equals("")) {
            return s;
        }
        // now for the difficult case: a non-empty string needing to be escaped
        // begin by assuming that the escaped string will be 2x as long as the input
        StringBuffer outbuf = new StringBuffer(s.length() * 2);
        int i;
        for (i = 0; i < s.length(); i++) {
            outbuf.append(escapeChar(s.charAt(i)));
        }
        return outbuf.toString();
    }

    private static String escapeChar(char ch) {
        // pseudo-switch statement over the characters to escape
        String outChar = null;
        if (ch == '&') {
            outChar = "&amp;";
        } else if (ch == '<') {
            outChar = "&lt;";
        } else if (ch == '>') {
            outChar = "&gt;";
        } else if (ch == '\'') {
            outChar = "&#39;";
        } else if (ch == '"') {
            outChar = "&quot;";
        } else if (ch == ' ') {
            outChar = " ";
        } else {
            outChar = "" + ch;
        }
        // end of psuedo-switch statement
        return outChar;
    }
}
