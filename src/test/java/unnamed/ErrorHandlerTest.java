/*
 * Checks on ErrorHandler's static counts that a failure or an error makes isAllPassed false, and
 * that runTests clears the counts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ErrorHandlerTest {

    @Test
    void failsAndErrorsSpoilTheRunAndRunTestsClearsIt() {
        ErrorHandler.runTests();
        ErrorHandler.recordPass();
        assertTrue(ErrorHandler.isAllPassed());
        ErrorHandler.recordFail();
        assertFalse(ErrorHandler.isAllPassed());

        ErrorHandler.runTests();
        assertTrue(ErrorHandler.isAllPassed());
        ErrorHandler.recordPass();
        // Constructing a ClientException counts as one error, as the asserts below show: total 2
        // with one pass, but only 1 completed.
        new ClientException();
        assertFalse(ErrorHandler.isAllPassed());
        assertEquals(1, ErrorHandler.getErrorCount());
        assertEquals(2, ErrorHandler.getTotal());
        // a test that errs does not complete
        assertEquals(1, ErrorHandler.getCompleted());

        ErrorHandler.runTests();
        assertEquals(0, ErrorHandler.getTotal());
    }
}
