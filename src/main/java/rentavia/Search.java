/*
 * Applet entry point that chooses the search interface from an applet parameter: popup mode gets a
 * button that opens a separate search window, and any other mode embeds the search panel in the
 * applet itself.
 */
package rentavia;

import java.applet.Applet;
import java.awt.BorderLayout;

import rentavia.applet.search.SearchAppletPanel;
import rentavia.applet.search.SearchPanel;
import rentavia.definitions.Def;
import rentavia.tree.StartBtn;

/**MAIN CLASS***************************************************************/

public class Search extends Applet
{
    public void init()
    {
        super.init();

        String mode = getParameter( Def.MODE_PARAM );

        setLayout(new BorderLayout());

        // A missing parameter falls back to the default mode, so the comparison below never sees
        // null.
        if( mode == null ) { mode = Def.MODE_DEFAULT; }

        if( mode.equalsIgnoreCase( Def.MODE_POPUP ) )
        {
            StartBtn pp = new SearchAppletPanel( this );

            pp.setup();
            add("Center", pp );
        }
        else
        {
            SearchPanel p = new SearchPanel( this );

            p.initialize();
            p.load();
            add("Center", p );
        }
    }
}
