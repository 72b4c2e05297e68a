/*
 * Plain holder pairing a byte mode with string value and text.
 */
package unnamed;

public final class Settings {

  public byte mode = 0;

  public String value = "0";

  public String text;
}
