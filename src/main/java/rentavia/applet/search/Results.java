/*
 * Holds one search's query, hit count and the names and entry indexes of the hits; a count of zero
 * always clears both arrays.
 */
package rentavia.applet.search;

//
// The search result
//

public final class Results
{
    public String query = "";
    public int count = 0;
    public String[] names = null;
    public int[] indexes = null;

    synchronized void set( String q, int n, String[] s, int[] i )
    {
	query = q;
	count = n;
	if( count > 0 )
	{
	    names = s;
	    indexes = i;
	}
	else
	{
	    names = null;
	    indexes = null;
	}
    }
}
