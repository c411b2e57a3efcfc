/*
 * Loads a compressed search index and answers word queries against it. init resolves and opens the
 * database stream, and run (the thread body) reads file names, URL parts, a sorted word list and
 * per-word postings, then sets status to 1. Status stays 0 while loading and becomes -1 on any
 * failure, and public lookups return nothing until it is positive. search splits a query into
 * words and AND/OR/NOT operators, scoreResults folds each term's hits into the shared scores
 * array, and the files with a positive score are returned in descending score order.
 */
package rentavia.applet.search;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Engine11 extends Thread
{
    //
    // Main state
    //

    protected int entryCount, wordCount, sectionA, sectionB, sectionC, sectionD;
    /**
     * fileNames is indexed by entry number; sortedWords must be in ascending String.compareTo
     * order for findWord's binary search to work.
     */
    protected String[] fileNames, sortedWords;

    // Magic number of a search database

    static final long MAGIC = 7819821248086837909L;

    // Engine status

    protected int status, progress;
    /**
     * The URL of entry i is built as urlPrefix, then an optional suffix, then a tail;
     * urlIndexes[i] holds the tail index in the bits above shiftBits and the suffix index plus one
     * in the low shiftBits bits.
     */
    protected String urlPrefix;
    protected String[] urlSuffixes, urlTails;
    protected int[] urlIndexes;
    protected byte[] nibbles;
    /**
     * wordPostings[w] lists word w's postings, each char holding a file number above bit 4 and a
     * 4-bit section mask below it.
     */
    protected char[][] wordPostings;
    /**
     * Scratch list for one word's postings when they are read from disk rather than memory, sized
     * to entryCount.
     */
    protected char[] postingBuffer;
    protected static final int MODE_OR = 0, MODE_AND = 1, MODE_NOT = 2;
    /**
     * Per-entry running score for the current query, cleared at the start of each search.
     */
    protected int[] scores;
    protected int shiftBits;

    // Input stream

    protected URL documentBase, databaseUrl;
    protected InputStream databaseStream;
    /**
     * Bits 1, 2, 4 and 8 are set in run for each of sections A to D that the database has;
     * requested flags are masked with it.
     */
    protected int searchFlags;
    protected String errorMessage;
    protected boolean inMemory;
    protected String dataFileName;
    protected RandomAccessFile dataFile;

    //
    // Construct from applet
    //

    protected Engine11() { }

    public Engine11( Applet parent, String prefix, String db )
    {
	init( parent, prefix, db );
    }

    public synchronized int getStatus() { return status; }
    public synchronized int getProgress() { return progress; }
    public synchronized String getErrorMessage() { return errorMessage; }
    public synchronized boolean hasSectionA() { return ( status>0 && sectionA>0 ); }
    public synchronized boolean hasSectionB() { return ( status>0 && sectionB>0 ); }
    public synchronized boolean hasSectionC() { return ( status>0 && sectionC>0 ); }
    public synchronized boolean hasSectionD() { return ( status>0 && sectionD>0 ); }

    public synchronized String[] getFileNames() { return status > 0 ? fileNames : null; }

    public synchronized URL getUrl( int file ) throws MalformedURLException
    {
	if( status <= 0 || file < 0 || file >= entryCount )
	    throw new MalformedURLException( "Invalid index" );

	// Example: with shiftBits 3 and code 21, a = 21>>>3 = 2 and b = 21&7 = 5, giving tail 2 and
	// suffix 4; b == 0 means no suffix, hence the pre-decrement.
	int code = urlIndexes[file], a = code >>> shiftBits, b = code & ((1<<shiftBits)-1);

	return resolveUrl( new StringBuffer( urlPrefix ).append( b==0 ? "" : urlSuffixes[--b] ).append( urlTails[a] ).toString() );
    }

    public synchronized URL getUrl( String url ) throws MalformedURLException
    {
	return resolveUrl( url );
    }

    /**
     * For file: document bases, a URL whose first path segment appears in the document's path gets
     * that path's leading part prepended. For example, document "/home/site/docs/p.html" and url
     * "/docs/a.html" give "/home/site/docs/a.html". Absolute paths then take the document's
     * protocol and host, and relative ones resolve against documentBase.
     */
    protected URL resolveUrl( String url ) throws MalformedURLException
    {
	String proto = documentBase.getProtocol(), host = documentBase.getHost(), file = documentBase.getFile();

	if( proto.equals( "file" ) )
	{
	    int slash = url.indexOf( '/', 1 );
	    if( slash >= 0 )
	    {
		String pre = url.substring( 0, slash+1 );
		slash = -1;
		do
		{
		    if( (slash = file.indexOf( '/', slash+1 )) < 0 )
			break;
		} while( !file.substring( slash ).startsWith( pre ) );
		// slash is -1 when no match was found, and 0 when the match starts the path so nothing
		// needs prepending.
		if( slash > 0 )
		    url = new StringBuffer( file.substring( 0, slash ) ).append( url ).toString();
	    }
	}
	return url.startsWith( "/" ) ? new URL( proto, host, url ) : new URL( documentBase, url );
    }

    //
    // Search
    //

    public synchronized Results search( Results r, String query, int flags )
    {
	if( r == null ) { r = new Results(); }

	r.set( query, 0, null, null );
	// Only sections present in the database can be searched; (flags&15) != 0 requires at least one
	// of them.
	flags &= searchFlags;

	if( status > 0 && query != null && query.length() != 0 && (flags&15) != 0 )
	{
	    for( int i=0; i<entryCount; ++i ) { scores[i] = 0; }

	    Vector v = new Vector();
	    // Index in this string picks the action: 0 '*' wildcard, 1 '+' and 4 '&' AND, 2 '-' and 3
	    // '|' OR, 5 '!' NOT, and 6 onward are plain separators.
	    String punct = "*+-|&! \t\f\n\r";
	    boolean words = false;
	    int j=0, k=0, m;

	    while( j < query.length() )
	    {
		if( (m = punct.indexOf( query.charAt(j) )) >= 0 )
		{
		    // A word directly before '*' becomes a prefix term such as "hot*", and m is set to -1
		    // so no separate "*" is added. A lone '*' is queued as a match-everything term. The
		    // words flag records whether any real term exists, because a query of operators only
		    // scores nothing.
		    if( j-k > 0 ) { String s = query.substring( k, j ).toLowerCase(); if( m == 0 ) { s = new StringBuffer( s ).append( "*" ).toString(); m = -1; } words |= addTerm( v, s ); }
		    switch( m )
		    {
		    case 0:	v.addElement( "*" ); words = true; break;
		    case 1:
		    case 4:	v.addElement( new Integer( MODE_AND ) ); break;
		    case 2:
		    case 3:	v.addElement( new Integer( MODE_OR ) ); break;
		    case 5:	v.addElement( new Integer( MODE_NOT ) ); break;
			}
		    k = ++j;
		}
		else
		    ++j;
	    }

	    // Picks up the final word when the query does not end in a delimiter.
	    if( j-k > 0 ) { words |= addTerm( v, query.substring( k, j ).toLowerCase() ); }

	    if( words && v.size() > 0 ) { scoreResults( r, query, v, flags ); }
	}
	return r;
    }

    /**
     * The tokens and, or and not are operators; any other token is a word, and then true is
     * returned.
     */
    protected boolean addTerm( Vector v, String s )
    {
	// Callers pass lowercased text, so "AND", "Or" and similar spellings also act as operators.
	if( s.equals( "and" ) ) { v.addElement( new Integer( MODE_AND ) ); }
	else if( s.equals( "or" ) ) { v.addElement( new Integer( MODE_OR ) ); }
	else if( s.equals( "not" ) ) { v.addElement( new Integer( MODE_NOT ) ); }
	else { v.addElement( s ); return true; }
	return false;
    }

    //
    // Database management
    //

    protected int init( Applet parent, String prefix, String db )
    {
	// Only opens the stream and returns 0. Data is read later by run, and every failure returns -1
	// with status -1 and a message.
	try
	{
	    initBase( parent );
	}
	catch( MalformedURLException e )
	{
	    setStatus( -1, "Couldn't access the applet URL" );
	    return -1;
	}

	urlPrefix = prefix;

	if (urlPrefix == null) urlPrefix = "";

	if( db == null )
	{
	    setStatus( -1, "Missing database parameter" );
	    return -1;
	}

	String dbName = new StringBuffer(db).append(".ws").toString();
	inMemory = true;

	databaseUrl = null;

	try {
	    databaseUrl = new URL( parent.getCodeBase(), dbName );
	}
	catch( MalformedURLException e ) {
	    setStatus( -1, new StringBuffer( "Bad database URL: " ).append( dbName ). toString() );
	    return -1;
	}

	try {
	    databaseStream = databaseUrl.openConnection().getInputStream();
	}
	catch( IOException e ) {
	    setStatus( -1, new StringBuffer( "Couldn't read database URL: " ).append( databaseUrl ).toString() );
	    return -1;
	}
	return 0;
    }

    protected void initBase( Applet parent ) throws MalformedURLException
    {
	progress = 0;
	status = 0;
	errorMessage = null;
	documentBase = parent.getDocumentBase();
    }

    protected synchronized void setStatus( int s, String msg )
    {
	status = s;
	errorMessage = msg;
	if( msg != null ) { System.out.println( msg ); }
    }

    protected synchronized void setProgress( int p ) { progress = p; }

    /**
     * Expects databaseStream opened by init. Inflater(true) reads raw deflate data that has no
     * zlib header.
     */
    public void run()
    {
	try
	{
	    setProgress( 0 );
	    DataInputStream r = new DataInputStream( new InflaterInputStream( databaseStream, new Inflater( true ) ) );
	    if( r.readLong() != MAGIC ) throw new IOException( "Not a search file" );
	    entryCount = r.readShort();
	    wordCount = r.readShort();
	    fileNames = new String[entryCount];
	    for( int i=0; i<entryCount; ++i ) { fileNames[i] = r.readUTF(); }
	    setProgress( 20 );
	    int m = r.readShort();
	    urlSuffixes = null;
	    if( m > 0 )
	    {
		urlSuffixes = new String[m];
		for( int i=0; i<m; ++i ) { urlSuffixes[i] = r.readUTF(); }
	    }
	    // shiftBits becomes the bit length of the suffix count plus one; for example, 5 suffixes
	    // give 6 = 110b, so 3 bits, leaving code 0 for "no suffix".
	    for( m++, shiftBits=0; m>0; m>>>=1, shiftBits++ );
	    int n = r.readShort();
	    urlTails = new String[n];
	    for( int i=0; i<n; ++i ) { urlTails[i] = r.readUTF(); }
	    // m is the tail index bit length; the combined width picks 1, 2 or 4 bytes per index, so 3
	    // + 4 = 7 bits is read as single unsigned bytes.
	    for( m=0; n>0; n>>>=1, m++ );
	    urlIndexes = new int[entryCount];
	    m += shiftBits;
	    if( m <= 8 ) { for( int i=0; i<entryCount; ++i ) { urlIndexes[i] = r.readByte() & 0xff; } }
	    else if( m <= 16 ) { for( int i=0; i<entryCount; ++i ) { urlIndexes[i] = r.readChar(); } }
	    else { for( int i=0; i<entryCount; ++i ) { urlIndexes[i] = r.readInt(); } }
	    setProgress( 30 );
	    sortedWords = new String[wordCount];
	    for( int i=0; i<wordCount; ++i ) { sortedWords[i] = r.readUTF(); }
	    setProgress( inMemory ? 60 : 90 );
	    searchFlags = 0;
	    if( (sectionA = r.readShort()) > 0 ) { searchFlags |= 1; }
	    if( (sectionB = r.readShort()) > 0 ) { searchFlags |= 2; }
	    if( (sectionC = r.readShort()) > 0 ) { searchFlags |= 4; }
	    if( (sectionD = r.readShort()) > 0 ) { searchFlags |= 8; }
	    nibbles = new byte[wordCount];
	    long l;
	    int b, i;
	    // Each long packs 16 nibbles, lowest first. With 40 words, two longs fill words 0 to 31
	    // and one more long fills words 32 to 39.
	    for( m = wordCount-wordCount%16, i=0; i<m; i+=16 )
	    {
		l = r.readLong();
		for( b=i; b<i+16; ++b ) { int j = (int) l & 15; l >>>= 4; nibbles[b] = (byte) j; }
	    }
	    if( i < wordCount )
	    {
		l = r.readLong();
		for( b=i; b<wordCount; ++b ) { int j = (int) l & 15; l >>>= 4; nibbles[b] = (byte) j; }
	    }
	    if( inMemory )
	    {
		setProgress( 80 );

		m = entryCount;
		// Posting width is the entry-number bit length plus 4 mask bits; for example, 10 entries
		// give 4 + 4 = 8, so postings are read as single bytes.
		for( n = 0; m > 0; m >>>= 1, n++ ); n += 4;
		wordPostings = new char[wordCount][];
		readPostings( wordPostings, wordCount, n, r );
	    }
	    else
		postingBuffer = new char[entryCount];
	    // scores is allocated before status turns 1, so a search never sees it null once loading
	    // has succeeded.
	    scores = new int[entryCount];
	    setStatus( 1, null );
	    setProgress( 100 );
	}
	catch( Throwable e )
	{
	    // Any failure, including a truncated stream, leaves status at -1.
	    setStatus( -1, new StringBuffer( "Corrupted database: " ).append( databaseUrl ).toString() );
	}
	finally
	{
	    try { databaseStream.close(); } catch( IOException e ) { }
	}
    }

    protected void scoreResults( Results r, String query, Vector v, int flags )
    {
	try
	{
	    if( !inMemory ) { dataFile = new RandomAccessFile( dataFileName, "r" ); }
	    boolean invert = false;
	    // An operator applies only to the next word. The mode reverts to OR and invert is cleared
	    // after each word, and NOT toggles, so "not not x" is plain x.
	    int mode = MODE_OR;

	    for( Enumeration e = v.elements(); e.hasMoreElements(); )
	    {
		Object o = e.nextElement();

		if( o instanceof Integer )
		{
		    switch( ((Integer) o).intValue() )
		    {
		    case MODE_AND: mode = MODE_AND; break;
		    case MODE_OR: mode = MODE_OR; break;
		    case MODE_NOT: invert = !invert; break;
			}
		}
		else
		{
		    if( mode == MODE_AND ) { scoreTerm( (String) o, invert, flags ); }
		    else { scoreTermOr( (String) o, invert, flags ); }
		    mode = MODE_OR;
		    invert = false;
		}
	    }
	    if( !inMemory ) { dataFile.close(); }
	}
	catch( IOException e )
	{
	    System.out.println( new StringBuffer( "Couldn't read WID database " ).append( dataFileName ).toString() );
	    r.set( query, 0, null, null );
	    return;
	}

	int[] order = new int[entryCount];
	int i, j, k, m = 0;

	// This insertion sort ranks by descending score; strict < keeps ties in entry order. For
	// example, scores 5, 9, 5 give order 1, 0, 2.
	for( i=0; i<entryCount; ++i )
	{
	    if( scores[i] > 0 )
	    {
		k = m;
		for( j=0; j<k; ++j ) { if( scores[order[j]] < scores[i] ) { k = j; } }
		System.arraycopy( order, k, order, k+1, m-k );
		order[k] = i;
		++m;
	    }
	}

	if( m == 0 ) { r.set( query, 0, null, null ); return; }

	String[] vfnames = new String[m];
	int[] vindexes = new int[m];

	for( i=0; i<m; ++i )
	{
	    vfnames[i] = fileNames[order[i]];
	    vindexes[i] = order[i];
	}

	r.set( query, m, vfnames, vindexes );
    }

    protected void scoreTerm( String term, boolean invert, int flags ) throws IOException
    {
	int[] hits = new int[entryCount];
	lookupTerm( term, hits, flags );
	if( invert ) { negate( hits ); }
	for( int i=0; i<entryCount; ++i )
	{
	    // AND keeps an entry only if it already scored and this term hit it, so an AND as the very
	    // first term leaves every score at zero.
	    if( scores[i] != 0 && hits[i] != 0 )
		scores[i] += hits[i];
	    else
		scores[i] = 0;
	}
    }

    protected void scoreTermOr( String term, boolean invert, int flags ) throws IOException
    {
	int[] hits = new int[entryCount];
	lookupTerm( term, hits, flags );
	if( invert ) { negate( hits ); }
	for( int i=0; i<entryCount; ++i )
	    if( scores[i] != 0 || hits[i] != 0 ) { scores[i] += hits[i]; }
    }

    /**
     * Entries that were missed get entryCount-i+1, which weights earlier entries higher; entries
     * that were hit drop to 0. For example, with 3 entries a miss at entry 0 scores 4.
     */
    protected void negate( int[] hits )
    {
	for( int i=0; i<entryCount; ++i )
	{
	    if( hits[i] != 0 )
		hits[i] = 0;
	    else
		hits[i] = entryCount-i+1;
	}
    }

    protected void lookupTerm( String term, int[] hits, int flags ) throws IOException
    {
	int pos;
	String start;

	for( int i=0; i<entryCount; ++i ) { hits[i] = 0; }

	if( term.endsWith( "*" ) )
	{
	    if( term.length() == 1 )
	    {
		// A bare "*" hits every entry with descending weights, just like negate.
		for( int i=0; i<entryCount; ++i ) { hits[i] = entryCount-i+1; }
		return;
	    }
	    start = term.substring( 0, term.length()-1 );
	    // findWord lands at or next to where the prefix would sort; one step corrects the
	    // off-by-one and the loop below walks back to the first matching word. Because it stops at
	    // pos 0 even when that word matches, the next check only advances when there is no match.
	    pos = findWord( start );
	    String s = sortedWords[pos];
	    int r = start.compareTo( s );
	    if( r == 0 || s.startsWith( start ) )
		/* ok, pos == start */;
	    else if( r < 0 && pos > 0 )
		s = sortedWords[--pos];
	    else if( r > 0 && pos < wordCount-1 )
		s = sortedWords[++pos];
	    while( s.startsWith( start ) && pos > 0 ) { s = sortedWords[--pos]; }
	    if( !s.startsWith( start ) )
	    {
		// no word after the last one
		if( ++pos >= wordCount ) { return; }
		s = sortedWords[pos];
	    }
	    while( s.startsWith( start ) )
	    {
		addPostings( pos, hits, flags );
		if( ++pos >= wordCount ) { break; }
		s = sortedWords[pos];
	    }
	}
	else
	{
	    pos = findWord( term );
	    if( sortedWords[pos].equals( term ) ) { addPostings( pos, hits, flags ); }
	}
    }

    protected void addPostings( int wpos, int[] hits, int flags ) throws IOException
    {
	int len;
	char[] p;

	if( !inMemory )
	{
	    // The disk layout is an 8-byte header, then one 4-byte offset per word measured from the
	    // end of that table, then each list as a char length followed by its chars.
	    dataFile.seek( wpos*4 + 8 );
	    long pos = dataFile.readInt();
	    pos += wordCount*4 + 8;
	    dataFile.seek( pos );
	    len = dataFile.readChar();
	    for( int i=0; i<len; ++i ) { postingBuffer[i] = dataFile.readChar(); }
	    p = postingBuffer;
	}
	else
	{
	    p = wordPostings[wpos];
	    len = p.length;
	}

	// Weights fall by one per counted posting, so postings earlier in a list count more; with 3
	// entries the first adds 4 and the next adds 3.
	int weight = entryCount+1;
	for( int sections, fnum, i=0; i<len; ++i )
	{
	    sections = p[i]&15;
	    fnum = p[i]>>>4;
	    // Only postings whose section mask overlaps the requested flags count.
	    if( (sections&flags) != 0 ) { hits[fnum] += weight--; }
	}
    }

    protected int findWord( String s )
    {
	// This is a binary search with exclusive bounds. It returns the matching index, or else the
	// last probed neighbour of the insertion point; for example, "bat" in [ant, bee, cat] returns
	// 0, and callers then check for equality.
	int wpos, low = -1, high = wordCount, res;

	while( true )
	{
	    wpos = (low+high) >> 1;
	    if( (res = s.compareTo( sortedWords[wpos] )) == 0 )
		return( wpos );
	    else if( res < 0 )
		high = wpos;
	    else
		low = wpos;
	    if( low >= high-1 )
		return( wpos ); // return new word pos if not found
	}
    }

    protected void readPostings( char[][] data, int num, int size, DataInputStream r ) throws IOException
    {
	int len;

	for( int i=0; i<num; ++i )
	{
	    // Each list's length prefix uses the same byte-or-char width as its entries.
	    if( size <= 8 ) { len = r.readByte() & 255; }
	    else { len = r.readChar(); }
	    if( len > 0 )
		data[i] = new char[len];
	    else
		continue;
	    for( int j=0; j<len; ++j )
	    {
		if( size <= 8 ) { data[i][j] = (char) (r.readByte() & 255); }
		else { data[i][j] = r.readChar(); }
	    }
	}
    }

}
