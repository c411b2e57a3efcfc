package rentavia.io;

import java.awt.Color;
import java.awt.Font;

/**
 * Parsing of parameter values, and debug output.
 */

public final class IO
{
  private static boolean debug = false;

  private IO () { }

  /**
   * Default delimiters between the tokens of a tree file.
   */
  public static String E () {
    return ";";
  }

  /**
   * A font written as name-style-size, e.g. "Dialog-plain-12".
   */
  public static Font F (String font) {
    return Font.decode(font.trim());
  }

  /**
   * A colour written as six hex digits, with or without a leading '#'.
   */
  public static Color H (String color) {
    String s = color.trim();
    if (s.startsWith("#"))
      s = s.substring(1);
    return new Color(Integer.parseInt(s,16));
  }

  public static void J (boolean on) {
    debug = on;
  }

  public static void G (String message) {
    if (debug)
      System.out.println(message);
  }
}
