/*
 * Runs the MIDlet's startup login against an ImpsServer and checks the request it sent and the
 * result it recorded. The second test feeds fixed Login-Response messages from a plain HTTP server
 * to see which Code the connector keeps.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.ImpsServer;

class LoginIT {

    static final String SALES = "http://localhost/sales";

    @Test
    void midletLogsInAndRecordsTheServersAnswer() throws Exception {
        // Port 0 lets the server pick a free port; the one account dummy:dummy matches the
        // credentials the request is checked for below.
        ImpsServer server = new ImpsServer(0, SALES, new String[] {"dummy:dummy"});
        Device device = Device.start(server.getPort());
        try {
            // Waiting for the prompt also waits for the login to finish, so the request and result
            // below are already recorded.
            assertEquals("Upgrade to the full version?", device.alert());
            Map<String, String> login = server.requests.get(0);
            assertEquals("Login-Request", login.get("type"));
            assertEquals("wv:dummy@vendor.example", login.get("UserID"));
            assertEquals("dummy", login.get("Password"));
            assertEquals("1", login.get("TransactionID"));
            assertEquals("10100", result(device, "getResultCode"));
            assertEquals(1, result(device, "getResultStatus"));
            // The SALES URL handed to the server ends up in ClientConfig.salesUrl.
            assertEquals(SALES, device.get("unnamed.ClientConfig", "salesUrl"));
            assertEquals(true, device.get("unnamed.ClientConfig", "loggedIn"));
        } finally {
            device.exit();
            server.stop();
        }
    }

    @Test
    void serverCodesAreNormalised() throws Exception {
        // 2xx and 605 stand for success
        assertEquals("200", codeFor("<Result><Code>201</Code></Result>"));
        assertEquals("200", codeFor("<Result><Code>605</Code></Result>"));
        // the login's preset 415 yields to the server's first Code, which a later one doesn't replace
        assertEquals("409", codeFor("<Result><Code>409</Code></Result><Status><Code>200</Code></Status>"));
        // a DetailedResult's Code wins over the Result's
        assertEquals("531", codeFor("<Result><Code>200</Code></Result><DetailedResult><Code>531</Code></DetailedResult>"));
    }

    /**
     * Each call starts its own server and MIDlet on fresh ports and gives the code recorded for
     * transaction 1, the startup login's id.
     */
    private static String codeFor(String result) throws Exception {
        HttpServer server = Device.answering("<WV-CSP-Message><Session><Transaction><TransactionDescriptor>"
                + "<TransactionID>1</TransactionID></TransactionDescriptor><TransactionContent><Login-Response>"
                + result + "</Login-Response></TransactionContent></Transaction></Session></WV-CSP-Message>");
        Device device = Device.start(server.getAddress().getPort());
        try {
            device.alert();
            return (String) result(device, "getResultCode");
        } finally {
            device.exit();
            server.stop(0);
        }
    }

    /** A getter of the login's entry in the connector's result list. */
    private static Object result(Device device, String getter) throws Exception {
        // The index comes back boxed and goes straight to a getter that takes an int; reflection
        // unboxes it.
        Object index = device.call("unnamed.WvHttpConnector", "findResultIndex", new Class<?>[] {String.class}, "1");
        return device.call("unnamed.WvHttpConnector", getter, new Class<?>[] {int.class}, index);
    }
}
