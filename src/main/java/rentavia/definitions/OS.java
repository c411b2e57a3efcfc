/*
 * Reads "os.name" once in a static initializer and sets at most one flag by exact, case-sensitive
 * name match. isWindows() is true for any of the three Windows names; isMac() matches four
 * spellings. Any other name leaves every flag false.
 */
package rentavia.definitions;

/**
* Operating system
*/

public final class OS {
    
  private static boolean isWin95 = false;
  private static boolean isWinNt = false;
  private static boolean isWin98 = false;
  private static boolean isMac = false;
    
  static {
    String OS_name = System.getProperty("os.name");
    if (OS_name.equals("Windows NT"))
      isWinNt = true;
    else if (OS_name.equals("Windows 95"))
      isWin95 = true;
    else if (OS_name.equals("Windows 98"))
      isWin98 = true;
    else if (OS_name.equals("Macintosh") ||
             OS_name.equals("macos") ||
             OS_name.equals("Mac OS") ||
             OS_name.equals("MacOS"))
      isMac = true;
  }

  private OS () { }
    
  public static boolean isWindows() {
    if (isWin95() || isWinNt() || isWin98)
      return true;
    else 
      return false;
  }
    
  public static boolean isWin95() {
    return isWin95;
  }

  public static boolean isWinNt() {
    return isWinNt;
  }


  public static boolean isMac() {
    return isMac;
  }
    
}
