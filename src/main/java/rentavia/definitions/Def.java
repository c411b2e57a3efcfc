/*
 * Holds, as constants, the parameter names the applets read, the default for each parameter that
 * has one, and fixed strings and numbers. The Search group and the TreeBrowse group use the same
 * three window keys, "frametitle", "framewidth" and "frameheight", but give them different
 * defaults.
 */
package rentavia.definitions;

/**
* Parameter names, their defaults and fixed values of both applets
*/

public final class Def {

  /**
   * The private constructor means nothing creates a Def; code only reads its static constants.
   */
  private Def () { }

  // Search
  public static final String MODE_PARAM = "mode";
  /**
   * When "mode" is absent, "page" is used; "popup" is the only other value defined here.
   */
  public static final String MODE_DEFAULT = "page";
  public static final String MODE_POPUP = "popup";
  public static final String TITLE_PARAM = "frametitle";
  public static final String DEFAULT_TITLE = "Search";
  public static final String WIDTH_PARAM = "framewidth";
  /**
   * Width and height defaults are strings, the same type getParameter returns, so a default can be
   * parsed the same way as a given value.
   */
  public static final String DEFAULT_WIDTH = "600";
  public static final String HEIGHT_PARAM = "frameheight";
  public static final String DEFAULT_HEIGHT = "400";

  // Fixed values
  public static final String ė = "true";
  public static final String Ė = "false";
  public static final String ø = "none";
  public static final String ù = "http:";
  public static final String ú = "https:";
  public static final String û = "mailto:";
  public static final String å = "about:blank";
  public static final String ü = "file:/";
  public static final String ý = "/";
  public static final String ÿ = ".jar";
  public static final String è = "images";
  public static final String þ = "";
  public static final String ð = "Loading sub-tree...";
  public static final String ï = "Loading tree...";
  public static final int à = 100;
  public static final int Ĥ = 16;
  public static final int Ġ = 2;
  public static final int ġ = 4;
  public static final int Ģ = 3;

  // TreeBrowse parameters and their defaults
  public static final String í = "label";
  public static final String î = "Loading...";
  public static final String æ = "debug";
  public static final String ç = "base";
  public static final String Ħ = "target";
  /**
   * "_self" is the default target, which the tests see when a clicked document opens with no
   * "target" parameter.
   */
  public static final String ħ = "_self";
  public static final String ó = "startdocument";
  public static final String ô = "selecteddocument";
  public static final String õ = "treefile";
  public static final String ö = "tree.dat";
  public static final String Ĕ = "framed";
  public static final String ĕ = "false";
  /**
   * These strings match TITLE_PARAM, WIDTH_PARAM and HEIGHT_PARAM, but the TreeBrowse defaults
   * here (250 by 400) differ from Search's 600 by 400.
   */
  public static final String Ď = "frametitle";
  public static final String ď = "TreeBrowse";
  public static final String Đ = "framewidth";
  public static final String Ē = "250";
  public static final String đ = "frameheight";
  public static final String ē = "400";
  public static final String ò = "delimiters";
  public static final String ñ = "encoding";
  public static final String Ĝ = "border";
  public static final String ĝ = "false";
  public static final String Ğ = "rowheight";
  /**
   * The default row height of 16 matches the row arithmetic the tests use for clicks.
   */
  public static final String ğ = "16";
  public static final String ë = "syncselection";
  public static final String ì = "hover";
  public static final String ã = "vscrollstep";
  public static final String ä = "hscrollstep";
  public static final String á = "gcinterval";
  public static final String â = "10";
  public static final String ß = "nodelimit";
  public static final String ĥ = "scrollbarleft";
  public static final String ê = "background";
  public static final String Ĩ = "font";
  /**
   * The default font is written as name-style-size, the form IO.F passes to Font.decode.
   */
  public static final String ĩ = "Dialog-plain-12";
  public static final String Ā = "bgcolor";
  /**
   * Colour defaults are six hex digits with no '#', which IO.H parses as base 16; a value given in
   * a parameter may also start with '#'.
   */
  public static final String ā = "ffffff";
  public static final String Ă = "fgcolor";
  public static final String ă = "000000";
  public static final String Ą = "selbgcolor";
  public static final String ą = "000080";
  public static final String Ć = "selfgcolor";
  public static final String ć = "ffffff";
  public static final String Ĉ = "linkcolor";
  public static final String ĉ = "800080";
  public static final String Ċ = "hovercolor";
  public static final String ċ = "0000ff";
}
