/*
 * Drives the MIDlet through its prompts and failure paths on the headless device, checking alert
 * texts, what the soft keys do and what the connector records for each transaction. Most tests go
 * through run, which starts the MIDlet against an ImpsServer and then exits it and stops the
 * server. The others build their own HTTP or socket server. Transaction results are read by id
 * through reflection on WvHttpConnector.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

import com.sun.net.httpserver.HttpServer;

import standin.ImpsServer;

class PromptsIT {

    static final String SALES = "http://localhost/sales";

    /** Runs the MIDlet against a stand-in with this account, and ends it whatever the test did. */
    private interface Run {
        void on(Device device, ImpsServer server) throws Exception;
    }

    /**
     * The finally block runs even when the test body throws, so no MIDlet or server outlives a
     * failed test.
     */
    private static void run(ImpsServer server, Run run) throws Exception {
        Device device = Device.start(server.getPort());
        try {
            run.on(device, server);
        } finally {
            device.exit();
            server.stop();
        }
    }

    private static ImpsServer server(String account) throws Exception {
        return new ImpsServer(0, SALES, new String[] {account});
    }

    @Test
    void upgradePromptOkOpensTheSalesUrlAndCancelExits() throws Exception {
        run(server("dummy:dummy"), (device, server) -> {
            assertEquals("Upgrade to the full version?", device.alert());
            device.press("OK");
            Device.waitFor(device::ended);
            // platformRequests collects messages from every run, so this only looks for any text
            // ending with the sales URL.
            Device.waitFor(() -> Device.platformRequests.stream().anyMatch(m -> m.endsWith(": " + SALES)));
        });
        run(server("dummy:dummy"), (device, server) -> {
            device.alert();
            // The count is taken first because the list is static and keeps earlier runs' entries;
            // an unchanged count 200 ms after Cancel means Cancel asked the platform for nothing.
            int requests = Device.platformRequests.size();
            device.press("Cancel");
            Device.waitFor(device::ended);
            Thread.sleep(200);
            assertEquals(requests, Device.platformRequests.size());
        });
    }

    /** The prompt after any outcome but the upgrade: text 3, and OK ends the MIDlet. */
    private static void promptAfterOtherOutcome(ImpsServer server, String code) throws Exception {
        run(server, (device, s) -> {
            assertEquals("Login finished.", device.alert());
            assertEquals(code, code(device, "1"));
            device.press("OK");
            Device.waitFor(device::ended);
        });
    }

    @Test
    void wrongPasswordPromptOkExits() throws Exception {
        // The password differs from the account's, and the recorded code is 409.
        promptAfterOtherOutcome(server("dummy:other"), "409");
    }

    @Test
    void paidLoginShowsThePromptAfterOtherOutcomes() throws Exception {
        // Overriding granted makes the server answer the login with code 200, and the MIDlet then
        // shows the same prompt as for other outcomes.
        ImpsServer paid = new ImpsServer(0, SALES, new String[] {"dummy:dummy"}) {
            protected String[] granted() {
                return new String[] {"200", "Successfully completed."};
            }
        };
        promptAfterOtherOutcome(paid, "200");
    }

    @Test
    void unreachableServerAlertOkExits() throws Exception {
        // Binding and then closing a socket yields a port nothing listens on, so the connection is
        // refused.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Device device = Device.start(port);
        try {
            assertEquals("The server cannot be reached.", device.alert());
            device.press("OK");
            Device.waitFor(device::ended);
        } finally {
            // exit checks ended first, so it does nothing when OK has already ended the MIDlet.
            device.exit();
        }
    }

    @Test
    void plainXmlRequestEndsWithTheServersCode() throws Exception {
        run(server("dummy:dummy"), (device, server) -> {
            device.alert();
            // by now the worker's idle loop has been compiled, and it must still see the new request
            Thread.sleep(2000);
            sendPlainLogin(device, "7");
            // Waits for status 1, the value LoginIT reads after a successful login.
            Device.waitFor(() -> status(device, "7") == 1);
            assertEquals("10100", code(device, "7"));
            // Index 1, because the startup login is the server's request 0.
            assertEquals("7", server.requests.get(1).get("TransactionID"));
        });
    }

    /** Queues a plain XML login of dummy with this transaction id. */
    private static void sendPlainLogin(Device device, String id) throws Exception {
        String login = "<WV-CSP-Message><Session><Transaction><TransactionDescriptor>"
                + "<TransactionID>" + id + "</TransactionID></TransactionDescriptor><TransactionContent><Login-Request>"
                + "<UserID>wv:dummy@vendor.example</UserID><Password>dummy</Password>"
                + "</Login-Request></TransactionContent></Transaction></Session></WV-CSP-Message>";
        // The body goes to the queue with its [PLAINXML] prefix and flag 0; the id is what
        // findResultIndex looks up later.
        device.call("unnamed.WvHttpConnector", "enqueueRequest", new Class<?>[] {String.class, String.class, int.class},
                id, "[PLAINXML]" + login, 0);
    }

    private static int pending(Device device) throws Exception {
        Object requests = device.get("unnamed.TransactionManager", "pendingRequests");
        // The list object comes from the MIDlet's class loader, so its count field is read by
        // reflection too.
        return requests.getClass().getField("count").getInt(requests);
    }

    @Test
    void promptsShowOnADeviceWithoutAPlatformName() throws Exception {
        run(server("dummy:dummy"), (device, server) -> {
            device.alert();
            Displayable first = device.current();
            // clearProperty gives back the old value, which finally restores so later tests see
            // the platform name again.
            String platform = MIDletSystemProperties.clearProperty("microedition.platform");
            try {
                // a login that the manager waits for, as startApp does with the first one
                device.call("unnamed.TransactionManager", "addPendingRequest", new Class<?>[] {String.class}, "7");
                sendPlainLogin(device, "7");
                // Both must hold: no request is left pending, and a screen other than the first
                // alert is shown.
                Device.waitFor(() -> pending(device) == 0 && device.current() != first);
                assertEquals("Upgrade to the full version?", device.alert());
                device.press("OK");
                Device.waitFor(device::ended);
            } finally {
                MIDletSystemProperties.setProperty("microedition.platform", platform);
            }
        });
    }

    @Test
    void httpErrorsStayFailuresWithTheirCode() throws Exception {
        // with no context, this server answers every request 404
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        Device device = Device.start(server.getAddress().getPort());
        try {
            // the server was reached: the prompt after other outcomes
            assertEquals("Login finished.", device.alert());
            assertEquals("404", code(device, "1"));
            // Status -1 marks the failed result, and the HTTP status becomes its code.
            assertEquals(-1, status(device, "1"));
            sendPlainLogin(device, "7");
            // Waits only until the status leaves 0, so the next lines check a settled result.
            Device.waitFor(() -> status(device, "7") != 0);
            assertEquals("404", code(device, "7"));
            assertEquals(-1, status(device, "7"));
        } finally {
            device.exit();
            server.stop(0);
        }
    }

    @Test
    void resumeAfterPauseDoesNotLogInAgain() throws Exception {
        run(server("dummy:dummy"), (device, server) -> {
            device.alert();
            // Pausing and then starting again through the MIDlet access calls the MIDlet's own
            // lifecycle methods.
            MIDletBridge.getMIDletAccess(device.midlet).pauseApp();
            MIDletBridge.getMIDletAccess(device.midlet).startApp();
            Thread.sleep(1000);
            // Still one request a second later shows that the restart sent no second login.
            assertEquals(1, server.requests.size());
        });
    }

    @Test
    void watchdogTimesOutAServerThatNeverAnswers() throws Exception {
        // Filled by the accept thread and read by the test after the timeout.
        List<Socket> taken = new ArrayList<Socket>();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one connection and never answers, so the request hangs until the timeout.
            Thread accept = new Thread(() -> {
                try {
                    taken.add(silent.accept());
                } catch (Exception e) {
                    // closed at the end of the test
                }
            });
            accept.start();
            Device device = Device.start(silent.getLocalPort());
            try {
                // Shortened to 1000 through reflection once the MIDlet has started.
                device.set("unnamed.ClientConfig", "transactionTimeout", 1000);
                Device.waitFor(() -> status(device, "1") == -1);
                assertTrue(device.alert().length() > 0);
                // Only one accept runs, so a size of 1 shows the MIDlet did connect before timing
                // out.
                assertEquals(1, taken.size());
                // the worker that timed out leaves its loop to the one the watchdog started
                Device.waitFor(() -> workers() == 1);
            } finally {
                device.exit();
            }
        }
    }

    /** Threads in the connector's worker loop. */
    private static long workers() {
        // Counts every thread in the JVM whose stack has a WvHttpConnector.run frame.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals("unnamed.WvHttpConnector") && frame.getMethodName().equals("run"))).count();
    }

    /**
     * The id is looked up first, and the result index it gives goes to the getter as a boxed int.
     */
    private static int status(Device device, String id) throws Exception {
        Object index = device.call("unnamed.WvHttpConnector", "findResultIndex", new Class<?>[] {String.class}, id);
        return (Integer) device.call("unnamed.WvHttpConnector", "getResultStatus", new Class<?>[] {int.class}, index);
    }

    private static String code(Device device, String id) throws Exception {
        Object index = device.call("unnamed.WvHttpConnector", "findResultIndex", new Class<?>[] {String.class}, id);
        return (String) device.call("unnamed.WvHttpConnector", "getResultCode", new Class<?>[] {int.class}, index);
    }
}
