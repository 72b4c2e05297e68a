/*
 * Keeps one run's pass, fail and error counts and its start time in static fields, so every caller
 * in the same class loader adds to the same run. runTests starts a run over. Each record method
 * bumps one count, and the getters derive totals from those counts.
 */
package unnamed;

/**
 * The counts of one test run.
 */
public final class ErrorHandler {

    private static int passCount;
    private static int failCount;
    private static int errorCount;
    /**
     * Set when the class loads, so elapsed time counts from then until runTests is first called.
     */
    private static long startTime = System.currentTimeMillis();

    public static void runTests() {
        passCount = 0;
        failCount = 0;
        errorCount = 0;
        startTime = System.currentTimeMillis();
    }

    public static void recordPass() {
        passCount++;
    }

    public static void recordFail() {
        failCount++;
    }

    public static void recordError() {
        errorCount++;
    }

    public static int getPassCount() {
        return passCount;
    }

    public static int getFailCount() {
        return failCount;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    public static int getTotal() {
        return passCount + failCount + errorCount;
    }

    // a test that errs does not complete
    public static int getCompleted() {
        return passCount + failCount;
    }

    /**
     * True also for a run with no tests recorded, since both counts start at zero.
     */
    public static boolean isAllPassed() {
        return failCount == 0 && errorCount == 0;
    }

    public static long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }
}
