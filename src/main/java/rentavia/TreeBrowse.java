/*
 * Applet that shows a tree either inline or in a separate window, and forwards navigation calls to
 * whichever tree view exists. init() reads the applet parameters, shows a placeholder label, works
 * out baseUrl and serverRoot, may show one document at once, and then starts the thread "MAIN".
 * That thread runs run(), which builds either an AppletPanel (a button whose MyFrame holds the
 * tree) or an inline MyTreeView, swaps it in for the label, sets ready, and may show a second
 * document. The public getters and arrow methods try the inline tree first, then the frame's tree,
 * and return null or do nothing when neither exists. resolveUrl prefixes URLs with baseUrl or
 * serverRoot, and normalizeUrl then strips ".." segments.
 */
package rentavia;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Rectangle;
import java.net.URL;

import rentavia.applet.treebrowse.AppletPanel;
import rentavia.applet.treebrowse.MyFrame;
import rentavia.definitions.Def;
import rentavia.io.IO;
import rentavia.tree.MyTreeNode;
import rentavia.tree.MyTreeView;

/**
 * For viewing files as trees.
 */

public class TreeBrowse extends Applet implements Runnable
{
  /**
   * Set in run() from parameter Def.Ĕ; when true the tree lives in a MyFrame behind appletPanel
   * instead of in treeView.
   */
  boolean         framed   = false;
  /**
   * Created only in non-framed mode, so it stays null when framed; each delegating method tests it
   * first.
   */
  private MyTreeView    treeView;
  /**
   * Created only in framed mode; it is null otherwise and also until run() reaches it.
   */
  private AppletPanel appletPanel;

  /**
   * Written by the "MAIN" thread and read through isReady() from other threads, hence volatile; it
   * becomes true once the view is added, before the second document is shown.
   */
  private volatile boolean ready = false;
  /**
   * Prefix for relative URLs in resolveUrl; when it is derived from the document base it ends
   * right after the last "/".
   */
  private String       baseUrl;
  private String       target;
  private String       serverRoot;
  private Label        label;

  public boolean isReady() {
    return ready;
  }

  /**
   * baseUrl and serverRoot must be set before the first showDocument call below, because
   * resolveUrl reads both.
   */
  public void init () {
    super.init();

    setLayout(new BorderLayout());

    // This label is visible until run() removes it and installs the real view.
    String str = getParameter(Def.í);
    if (str == null) str = Def.î;
    label = new Label(str);

    add("Center", label);

    String debugString = getParameter(Def.æ);
    if (debugString == null) debugString = Def.Ė;
    // IO.J receives true only when the parameter equals Def.ė, ignoring case; a missing parameter
    // falls back to Def.Ė.
    IO.J(debugString.equalsIgnoreCase(Def.ė));

    // With no parameter, the document base is cut after its last "/", e.g. ".../docs/index.html"
    // becomes ".../docs/".
    String baseUrl = getParameter(Def.ç);
    if (baseUrl == null) {
      baseUrl = getDocumentBase().toString();
      baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/")+1);
    }
    else if (baseUrl.startsWith("..")) {
      String currentBaseUrl = getDocumentBase().toString();
      currentBaseUrl = currentBaseUrl.substring(0, currentBaseUrl.lastIndexOf("/")+1);
      baseUrl = currentBaseUrl + baseUrl;
    }
    this.baseUrl = baseUrl;

    // Get name of server:
    try {
      // baseUrl is resolved against the document base, so a relative baseUrl still yields a host;
      // getPort() returns -1 when no port is given, and then no ":port" is appended.
      URL url = new URL(getDocumentBase(), this.baseUrl);
      String s = url.getProtocol() + "://" + url.getHost();
      int port = url.getPort();
      if (port != -1)
        s += ":" + Integer.toString(port);
      serverRoot = s;
    }
    catch (Exception e) {}

    target = getParameter(Def.Ħ);

    // This first selected URL is shown during init, before any tree exists; with target set it
    // opens in that named window, otherwise in the applet's own context.
    String selectedUrl = getParameter(Def.ó);
    if (selectedUrl != null) {
      try {
        if (target == null)
          getAppletContext().showDocument(new URL(resolveUrl(selectedUrl)));
        else
          getAppletContext().showDocument(new URL(resolveUrl(selectedUrl)),target);
      }
      catch(Exception e) {
        System.out.println(e);
      }
    }

    // init() returns without waiting, so treeView and appletPanel may still be null when the
    // public methods are called; they all check for null.
    new Thread(this,"MAIN").start();
  }

  public void run () {

    // Framed mode is chosen only when the parameter equals Def.ė, ignoring case; the default is
    // Def.ĕ.
    String framedString = getParameter(Def.Ĕ);
    if (framedString == null) framedString = Def.ĕ;
    framed = framedString.equalsIgnoreCase(Def.ė);
    if (framed) {
      appletPanel = new AppletPanel(this,baseUrl);
      remove(label);
      add("Center",appletPanel);
      // setup() is called after the panel is added to the applet.
      appletPanel.setup();

      ready = true;
    }
    else {
      treeView = new MyTreeView(this);
      // The tree stays hidden while it is sized and initialized, so the placeholder label remains
      // visible until the tree is added and shown.
      treeView.show(false);

      Rectangle bounds = bounds();
      // The inline tree fills the applet's current bounds, starting from the origin.
      treeView.reshape(0,0,bounds.width,bounds.height);

      String fileName = getParameter(Def.õ);
      if (fileName == null) fileName = Def.ö;

      // The file name parameter is trimmed before it is passed with baseUrl; it defaults to Def.ö.
      treeView.initialize(baseUrl,fileName.trim());
      
      remove(label);
      add("Center", treeView);
      treeView.show(true);

      ready = true;
    }

    // Must be done after tree updated:
    String selectedUrl = getParameter(Def.ô);
    if (selectedUrl != null) {
      try {
        String url = selectedUrl.replace('\\','/');
        if (target == null)
          getAppletContext().showDocument(new URL(resolveUrl(url)));
        else
          getAppletContext().showDocument(new URL(resolveUrl(url)),target);
      }
      catch(Exception e) {
        System.out.println(e);
      }
    }

    // The component tree changed on this thread, so a repaint is requested.
    repaint();
  }

  /**
   * Resolves an url with respect to a base url.
   */
  public String resolveUrl (String url) {
    // A URL that passes any of the six Def tests is kept as is, except that one starting with
    // Def.ý gets serverRoot prepended; every other URL gets baseUrl prepended. If the result then
    // starts with Def.ü followed by two backslashes, those two characters are replaced by a single
    // "/".
    String resolvedUrl = url;

    if ((url.equalsIgnoreCase(Def.ø)) ||
        (url.startsWith(Def.ù)) ||
        (url.startsWith(Def.û)) ||
        (url.startsWith(Def.ý)) ||
        (url.equalsIgnoreCase(Def.å)) ||
        (url.startsWith(Def.ú))) {

      if (url.startsWith(Def.ý))
        resolvedUrl = serverRoot + url;
    }
    else {
      resolvedUrl = baseUrl + url;
      // Handle illegal filename within file protocol, e.g., '\\'
      if (resolvedUrl.startsWith(Def.ü)) {
        if ((resolvedUrl.charAt(Def.ü.length()) == '\\')&&
            (resolvedUrl.charAt(Def.ü.length()+1) == '\\')) {
          String fileString = Def.ü + "/";
          fileString += resolvedUrl.substring(Def.ü.length()+2);
          resolvedUrl = fileString;
        }
      }
    }
    return normalizeUrl(resolvedUrl);
  }

  /**
   * Each pass finds the first "..", then searches for the last Def.ý at or before three characters
   * earlier. It keeps the text before that match and the text after the two dots, so the segment
   * ahead of the ".." is dropped together with it. The search restarts at 0 after each cut and
   * stops when no ".." remains.
   */
  private String normalizeUrl (String url) {
    String nonormUrl = url;
    int pos = 0;
    while ((pos = nonormUrl.indexOf("..",pos)) != -1) {
      nonormUrl = nonormUrl.substring(0,nonormUrl.lastIndexOf(Def.ý,pos-3)) + nonormUrl.substring(pos+2);
      pos = 0;
    }
    return nonormUrl;
  }

  /**
   * Every delegating method follows the same order: the inline tree, then the tree inside
   * appletPanel's frame, and null when neither exists.
   */
  public String getParentUrl (String url) {
    if (treeView != null)
      return treeView.getParentUrl(url);

    // appletPanel is null in non-framed mode or before run() has created it.
    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getParentUrl(url);
    }
    return null;
  }

  public String getParentLabel (String url) {
    if (treeView != null)
      return treeView.getParentText(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getParentText(url);
    }
    return null;
  }

  public String getChildLabel (String label) {
    if (treeView != null)
      return treeView.getChildText(label);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getChildText(label);
    }
    return null;
  }

  public String getCurrentSpecLabel (String url) {
    if (treeView != null)
      return treeView.getPathText(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getPathText(url);
    }
    return null;
  }

  public String getNextLabel (String url) {
    if (treeView != null)
      return treeView.getNextText(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getNextText(url);
    }
    return null;
  }

  public String getPreviousLabel (String url) {
    if (treeView != null)
      return treeView.getPreviousText(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getPreviousText(url);
    }
    return null;
  }

  public String getChildUrl (String url) {
    if (treeView != null)
      return treeView.getChildUrl(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getChildUrl(url);
    }
    return null;
  }

  public String getNextUrl (String url) {
    if (treeView != null)
      return treeView.getNextUrl(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getNextUrl(url);
    }
    return null;
  }

  public String getPreviousUrl (String url) {
    if (treeView != null)
      return treeView.getPreviousUrl(url);

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.getPreviousUrl(url);
    }
    return null;
  }

  /**
   * Returns nothing; when neither tree view exists the call has no effect.
   */
  public void selectNode (String url) {
    if (treeView != null) {
      treeView.selectNode(url);
      return;
    }

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        treeView.selectNode(url);
    }
  }

  public void setVisitedUrl (String url) {
    if (treeView != null) {
      treeView.markVisited(url);
      return;
    }

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        treeView.markVisited(url);
    }
  }

  /**
   * Returns whatever selectPrevious() reports, or null when there is no tree view; downArrow works
   * the same way with selectNext().
   */
  public String upArrow () {
    if (treeView != null)
      return treeView.selectPrevious();

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.selectPrevious();
    }
    return null;
  }

  public String downArrow () {
    if (treeView != null)
      return treeView.selectNext();

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        return treeView.selectNext();
    }
    return null;
  }

  /**
   * Collapses the selected node; rightArrow expands it through the same lookup order.
   */
  public void leftArrow () {
    if (treeView != null) {
      treeView.collapseSelected();
      return;
    }

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        treeView.collapseSelected();
    }
  }

  public void rightArrow () {
    if (treeView != null) {
      treeView.expandSelected();
      return;
    }

    MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
    if (frame != null) {
      MyTreeView treeView = frame.getTreeView();
      if (treeView != null)
        treeView.expandSelected();
    }
  }

  /**
   * Finds the node for the URL and returns its target. Returns null if no node matches or no
   * tree view exists.
   */
  public String getFrame (String url) {
    MyTreeNode node = null;

    // The URL goes through the tree view's own normalize before the search from the root, not
    // through resolveUrl.
    if (treeView != null)
      node = treeView.getRoot().find(treeView.normalize(url));
    else {
      MyFrame frame = appletPanel == null ? null : appletPanel.getFrame();
      if (frame != null) {
        MyTreeView treeView = frame.getTreeView();
        if (treeView != null)
          node = treeView.getRoot().find(treeView.normalize(url));
      }
    }
    if (node != null)
      return node.getTarget();
    else
      return null;
  }

}
