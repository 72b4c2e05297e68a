/*
 * Starts the example MIDlet, presses its Test command and reads ErrorHandler's counts through the
 * MIDlet's own class loader, because those are the counts the MIDlet updated.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExampleIT {

    @Test
    void testCommandRunsTheExamplesChecksAndCountsThem() throws Exception {
        // Port 0 only fills the IMPS-Server line of the JAD copy.
        Device device = Device.start("example.jad", "example.StringListExample", 0);
        try {
            assertEquals("unnamed.ResultCanvas", Device.waitFor(device::current).getClass().getName());
            device.press("Test");
            Class<?>[] none = new Class<?>[0];
            // Polls until all three checks are counted; the boxed Integer equals 3 only then.
            Device.waitFor(() -> device.call("unnamed.ErrorHandler", "getTotal", none).equals(3));
            assertEquals(3, device.call("unnamed.ErrorHandler", "getPassCount", none));
            assertEquals(0, device.call("unnamed.ErrorHandler", "getFailCount", none));
            assertEquals(0, device.call("unnamed.ErrorHandler", "getErrorCount", none));
            assertEquals(true, device.call("unnamed.ErrorHandler", "isAllPassed", none));
            device.press("Exit");
            Device.waitFor(device::ended);
        } finally {
            if (!device.ended()) {
                device.midlet.notifyDestroyed();
            }
        }
    }
}
