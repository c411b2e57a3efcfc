/*
 * Popup-mode button that builds its search window once up front, and on each mouse release shows
 * and reloads the window if hidden or brings it to the front otherwise.
 */
package rentavia.applet.search;

import java.applet.Applet;
import java.awt.Event;

import rentavia.tree.StartBtn;

public class SearchAppletPanel extends StartBtn
{
	private SearchFrame f;
	private Applet parent;

	public SearchAppletPanel( Applet parent )
	{
		super( parent );
		this.parent = parent;
		f = new SearchFrame( parent );
		f.panel.initialize();
	}

	public boolean mouseUp( Event evt, int px, int py )
	{
		if( f.isVisible() == false )
		{
			f.show();
			f.refresh();
		}
		else
		{
			f.toFront();
		}

		return super.mouseUp( evt, px, py );
	}
}
