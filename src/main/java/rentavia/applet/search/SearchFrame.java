package rentavia.applet.search;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import rentavia.definitions.Def;

public class SearchFrame extends Frame
{
	public SearchPanel panel;

	public SearchFrame( Applet parent )
	{
		super();

		String title = parent.getParameter( Def.TITLE_PARAM );
		if( title == null ) title = Def.DEFAULT_TITLE;
		setTitle( title.trim() );

		panel = new SearchPanel( parent );
		setLayout( new BorderLayout() );

		String width = parent.getParameter( Def.WIDTH_PARAM );
		if( width == null ) width = Def.DEFAULT_WIDTH;
		String height = parent.getParameter( Def.HEIGHT_PARAM );
		if( height == null ) height = Def.DEFAULT_HEIGHT;

		// Width and height must parse as integers, otherwise Integer.parseInt throws
		// NumberFormatException.
		int w = Integer.parseInt( width.trim() );
		int h = Integer.parseInt( height.trim() );

		resize( w, h );
		// The panel is sized explicitly to the full frame size.
		panel.reshape( 0, 0, w, h );

		add( "Center", panel );
	}

	public void refresh()
	{
		panel.load();
	}

	public boolean handleEvent( Event evt )
	{
		// Closing the window disposes the frame. The next click shows it again.
		if( evt.id == Event.WINDOW_DESTROY )
		{
			dispose();
			return true;
		}

		return super.handleEvent( evt );
	}

	/**
	 * Once the query field's input method adds its listener to the frame, AWT hands window events
	 * here instead of to handleEvent, so closing disposes the frame here too.
	 */
	protected void processWindowEvent( WindowEvent evt )
	{
		if( evt.getID() == WindowEvent.WINDOW_CLOSING ) dispose();
		super.processWindowEvent( evt );
	}
}
