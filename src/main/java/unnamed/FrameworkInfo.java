/*
 * Supplies the fixed framework name drawn as the result screen heading.
 */
package unnamed;

public final class FrameworkInfo {
	public static String getName() {
		return "JMUnit 1.0";
	}
}
