/*
 * Top-level window that holds one MyTreeView. The constructor reads the title, width, height and
 * file name parameters, with Def defaults; it sizes the window and the tree to the same dimensions
 * and initializes the tree with dir and the file name. Closing the window disposes it.
 */
package rentavia.applet.treebrowse;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;

import rentavia.definitions.Def;
import rentavia.tree.MyTreeView;

// For displaying the Panel.

public class MyFrame extends Frame
{
  MyTreeView     treeView;

  public MyFrame (Applet applet, String dir) {
    String frameLabel = applet.getParameter(Def.Ď);
    if (frameLabel == null) frameLabel = Def.ď;
    setTitle(frameLabel.trim());

    treeView = new MyTreeView(applet);
    setLayout(new BorderLayout());

    String widthString = applet.getParameter(Def.Đ);
    if (widthString == null) widthString = Def.Ē;
    String heightString = applet.getParameter(Def.đ);
    if (heightString == null) heightString = Def.ē;

    // Both sizes are trimmed and parsed as decimal ints; a non-numeric value throws
    // NumberFormatException out of the constructor.
    int width = Integer.parseInt(widthString.trim());
    int height = Integer.parseInt(heightString.trim());

    resize(width,height);

    treeView.reshape(0,0,width,height);
    add("Center", treeView);

    String fileName = applet.getParameter(Def.õ);
    if (fileName == null) fileName = Def.ö;

    treeView.initialize(dir,fileName.trim());
  }

  public MyTreeView getTreeView () {
    return treeView;
  }

  public boolean handleEvent (Event evt) {
    // A close request disposes the frame; all other events go to the default handling.
    if (evt.id == Event.WINDOW_DESTROY) {

      dispose();
      return true;
    }
    else
      return super.handleEvent(evt);
  }

}
