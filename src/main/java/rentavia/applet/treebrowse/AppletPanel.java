package rentavia.applet.treebrowse;

import java.applet.Applet;
import java.awt.Event;

import rentavia.tree.StartBtn;

public class AppletPanel extends StartBtn
{
  private MyFrame frame;

  public AppletPanel (Applet applet, String baseUrl) {
    super(applet);
    frame = new MyFrame(applet,baseUrl);
  }

  public MyFrame getFrame () {
    return frame;
  }

  /**
   * The first click shows the frame and calls refreshIfPending on its tree; while the frame is visible, a click
   * only brings it to the front.
   */
  public boolean mouseUp (Event evt, int x, int y) {
    if (!frame.isVisible()) {
      frame.show();
      frame.getTreeView().refreshIfPending();
    }
    else
      frame.toFront();
    return(super.mouseUp(evt,x,y));
  }
}
