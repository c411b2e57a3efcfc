/*
 * An AWT panel that draws a tree of MyTreeNode objects, with dashed connector lines, plus/minus
 * boxes, icons and labels, and opens a node's URL through the applet context when the node is
 * clicked or reached with the up and down arrow keys. Nodes come from a delimited text file or
 * archive: load and loadChildren fill a shared StringTokenizer, readNode takes seven tokens per
 * node, createNode resolves its images and URL, and loadSiblings attaches each node as a child or
 * sibling by comparing level numbers. refresh is the central step: it rebuilds visibleNodes from
 * the expanded nodes, shows or hides the scrollbars, and redraws every row into an offscreen image
 * that paint copies to the screen. The fields tokens, baseDir, firstFile and jar are loading state
 * shared by these methods, so one load must set them before readNode and createNode use them. The
 * synchronized string methods look nodes up by a normalized URL and report or change neighbouring
 * nodes.
 */
package rentavia.tree;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import rentavia.definitions.Def;
import rentavia.definitions.OS;
import rentavia.io.IO;
import rentavia.io.JarResources;

/**
 * All view state lives on the panel. The tree is a linked structure of child, sibling and parent
 * pointers starting at root, while selected, focusNode and hoverDrawn record which rows need
 * redrawing when the selection or hover moves.
 */
public class MyTreeView extends Panel {

	/**
	 * Charset name handed to InputStreamReader when tree data is read. While it is null the
	 * platform default charset is used.
	 */
	private String encoding;
	/**
	 * Token separators for every StringTokenizer built over tree data. The value starts as IO.E()
	 * and is replaced by an applet parameter or by setDelimiters.
	 */
	private String delimiters = IO.E();
	/**
	 * Counts readNode calls. Once it reaches 20, the next call resets it and runs System.gc, so
	 * after the first 20 nodes a collection runs once every 20 reads.
	 */
	private int loadCount;

    /**
     * Modes for attach. Both sibling modes go through addSibling, which always appends after the
     * last node in the chain.
     */
    public static final int ADD_CHILD = 0;
    public static final int ADD_SIBLING = 1;
    public static final int ADD_LAST_SIBLING = 2;

    /**
     * When true, every selection also calls root.markUrl with the node's URL, so other nodes with
     * the same URL are marked as well.
     */
    private boolean syncSelection = false;
    private String baseUrl, baseDir, docBase, firstFile, lastFile;
    /**
     * Shared by readNode and loadSiblings. Each load or loadChildren replaces it, so only one file
     * can be parsed at a time.
     */
    private StringTokenizer tokens;
    private String defaultTarget;

    private MyTreeNode root;
    private MyTreeNode selected;
    private MyTreeNode lastDrawn;
    /**
     * Selects whether a hovered row gets a raised bevel drawn around its icon and label.
     */
    private boolean bevelHover = true;

    /**
     * jar is non-null exactly when usesJar is true. In that case createNode reads icons through
     * loadJarImage, and imageCache keeps them by name for reuse.
     */
    private JarResources jar;
    private boolean usesJar = false;
    private Hashtable imageCache;

    Scrollbar vScroll;
    /**
     * Index in visibleNodes of the row drawn at the top of the view.
     */
    int firstRow;
    int vScrollWidth;
    int vScrollStep = 1;
    /**
     * Extra x shift applied to all drawing when the vertical scrollbar sits on the West side.
     */
    int leftOffset;

    Scrollbar hScroll;
    /**
     * Pixels subtracted from every x coordinate to scroll the tree horizontally.
     */
    int hOffset;
    int hScrollHeight;
    int hScrollStep = 1;

    private Image backgroundImage;

    /**
     * Kept up to date incrementally by setRoot, addChild and addSibling, and recounted from
     * scratch by countNodes.
     */
    private int nodeCount;
    /**
     * Set from visibleNodes.size() by buildVisible, so it counts the rows of expanded branches,
     * not the rows that fit on screen.
     */
    private int rowCount;
    private Color selectionBackground;
    private Color selectionForeground;
    private Color linkColor;
    private Color hoverColor;
    /**
     * Tracks the panel size. refresh shrinks or grows it by the width or height of a scrollbar,
     * and drawTree resets it to the real size.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Widest right edge of any visible row, in pixels, as computed by buildVisible. refresh uses
     * it to decide whether the horizontal scrollbar is needed.
     */
    private int maxWidth;
    private boolean drawBorder = false;
    private Font font;
    int rowHeight;
    /**
     * Side length of the plus/minus box, set to half of rowHeight in the constructor.
     */
    int boxSize;
    int iconGap;		// gap between node box and icon
    int textPadding;	// gap between icon and text
    int baselineOffset;
    /**
     * Font metrics of offGraphics, refreshed by drawTree. drawNode measures labels with them, so
     * drawTree must run before any drawNode call.
     */
    private FontMetrics metrics;

    /**
     * Double buffer. All drawing goes into offGraphics, and paint only copies offscreen to the
     * screen.
     */
    protected Image     offscreen;
    protected Graphics  offGraphics;

    /**
     * allNodes holds every node in preorder and is rebuilt by countNodes. visibleNodes holds the
     * rows of expanded branches, and the index of a node in it is its row number.
     */
    private Vector allNodes;
    private Vector visibleNodes;
    /**
     * Null only when the URL constructor was used. load, loadChildren and loadImage test it before
     * use.
     */
    Applet applet;

    /**
     * hoverNode is the node under the mouse, prevHover the last node mouseMove handled, hoverDrawn
     * the last node painted in the hover colour, and focusNode the node whose highlight is toggled
     * on.
     */
    MyTreeNode hoverNode, prevHover, hoverDrawn, focusNode;
    /**
     * One-shot flag. drawNode reads it to choose the hover colour and bevel, then clears it.
     */
    boolean hovering;
    boolean pendingLayout = true;
    /**
     * Set by reshape. paint and drawTree then rebuild the layout and recreate the offscreen image.
     */
    boolean sizeChanged = false;


    /**
     * Stays true unless OS.isWindows() or OS.isMac() returns true. While it is true, drawTree and
     * initialize never call System.gc.
     */
    boolean skipGc = true;
    /**
     * gcCounter counts drawTree calls, and one call in every gcInterval runs System.gc. maxNodes
     * caps how many rows selectNode may open before it collapses the whole tree.
     */
    int gcCounter, gcInterval = 10, maxNodes = Def.à;

    public MyTreeView(String treeUrl) {
        applet = null;
        // Only baseUrl is set here. A malformed treeUrl throws inside the try and leaves baseUrl
        // null, and every other field keeps its declared default.
        try {
            URL url = new URL(treeUrl);
            baseUrl = url.getProtocol()+"://"+url.getHost();
            int port = url.getPort();
            // Without an explicit port the protocol and host alone form baseUrl.
            if (port == -1)
                return;
            baseUrl = baseUrl + ":"+ Integer.toString(port);
        } catch (Exception e) {
        }
    }

    public MyTreeView(Applet app) {
        applet = app;

        // Build baseUrl from documentBase
        URL url = applet.getDocumentBase();
        // The document base gives protocol and host. A port such as 8080 appends ":8080", and
        // getPort's -1 means none is added.
        baseUrl = url.getProtocol()+"://"+url.getHost();
        int port = url.getPort();
        if (port != -1)
            baseUrl = baseUrl + ":"+ Integer.toString(port);

        // Both scrollbar sizes start at Def.Ĥ. refresh sets them to zero whenever it hides the
        // matching bar.
        vScrollWidth = Def.Ĥ;
        hScrollHeight = Def.Ĥ;
        selectionBackground = Color.blue;
        selectionForeground = Color.white;
        viewHeight = 300;
        viewWidth = 300;
        iconGap = Def.Ġ;
        textPadding = Def.ġ;
        baselineOffset = Def.Ģ;
        lastFile = Def.è;

        // Every parameter name is a Def constant. A missing parameter keeps the field default or
        // takes the Def fallback shown.
        String delim_p = applet.getParameter(Def.ò);
        if (delim_p != null) {
            delimiters = delim_p;		// set the delimiters that separates tokens
        }

        String enc_p = applet.getParameter(Def.ñ);
        if (enc_p != null) {
            encoding = enc_p;			// set the string encoding
        }

        String dr_p = applet.getParameter(Def.Ĝ);			// draw border around tree?
        if (dr_p == null) {
            dr_p = Def.ĝ;
        }
        // True only when the trimmed value equals Def.ė, ignoring case. The boolean parameters
        // below use the same test.
        drawBorder = dr_p.trim().equalsIgnoreCase(Def.ė);

        String rh_p = applet.getParameter(Def.Ğ);			// set tree rowheight
        if (rh_p == null) {
            rh_p = Def.ğ;
        }

        String ss_p = applet.getParameter(Def.ë);			// sync selection?
        if (ss_p == null) {
            ss_p = Def.Ė;
        }
        syncSelection = ss_p.trim().equalsIgnoreCase(Def.ė);


        // Read here but applied to bevelHover further down, after the numeric parameters.
        String dh_p = applet.getParameter(Def.ì);			// bevel hover?
        if (dh_p == null) {
            dh_p = Def.ė;			// default is true
        }

        // A value that is not a number prints two lines to System.err and keeps the default step
        // of 1. The horizontal step, gc interval and node limit behave the same way.
        String vss_p = applet.getParameter(Def.ã);			// vertical scroll step
        if (vss_p != null) {
            try {
                vScrollStep = Integer.parseInt(vss_p);
            } catch(NumberFormatException e){
                System.err.println("Parameter \"" + Def.ã + "\" must be a number!");
                System.err.println(vss_p + " is not a number!");
            }
        }

        String hss_p = applet.getParameter(Def.ä);			// horizontal scroll step
        if (hss_p != null) {
            try {
                hScrollStep = Integer.parseInt(hss_p);
            } catch(NumberFormatException e){
                System.err.println("Parameter \"" + Def.ä + "\" must be a number!");
                System.err.println(hss_p + " is not a number!");
            }
        }

        // Unlike the scroll steps, a missing value still goes through parseInt, using the fallback
        // Def.â.
        String gc_p = applet.getParameter(Def.á);			// gc at gcInterval intervals
        if (gc_p == null) {
            gc_p = Def.â;
        }
        try {
            gcInterval = Integer.parseInt(gc_p);
        } catch(NumberFormatException e){
            System.err.println("Parameter \"" + Def.á + "\" must be a number!");
            System.err.println(gc_p + " is not a number!");
        }


        // Limits the rows selectNode may open when it expands the ancestors of a hidden node.
        String ld_p = applet.getParameter(Def.ß);			// maximum number of visible nodes when selecting
        if (ld_p != null) {
            try {
                maxNodes = Integer.parseInt(ld_p);
            } catch(NumberFormatException e){
                System.err.println("Parameter \"" + Def.ß + "\" must be a number!");
                System.err.println(ld_p + " is not a number!");
            }
        }

        bevelHover = dh_p.trim().equalsIgnoreCase(Def.ė);
        // Unlike the other numeric parameters, this parse is not caught, so a non-numeric row
        // height throws out of the constructor. A row height of 17 gives a boxSize of 8 through
        // integer division.
        rowHeight = Integer.parseInt(rh_p.trim());
        boxSize = rowHeight / 2;

        String sb_p = applet.getParameter(Def.ĥ);			// vertical scrollbar on the left?
        if (sb_p == null) {
            sb_p = Def.Ė;
        }

        // super.setLayout is needed because this class overrides setLayout to ignore every layout
        // manager.
        super.setLayout( new BorderLayout() );
        if (sb_p.equalsIgnoreCase(Def.ė)) {
            add("West", vScroll = new Scrollbar( Scrollbar.VERTICAL ));
            // Drawing is shifted right by the scrollbar width so that rows start clear of a West
            // scrollbar.
            leftOffset = Def.Ĥ;
        } else {
            add("East", vScroll = new Scrollbar( Scrollbar.VERTICAL ));
        }
        if (OS.isWindows() || OS.isMac()) {
            skipGc = false;
        }

        // Both scrollbars are added in every case. refresh shows or hides them as the content
        // requires.
        add("South", hScroll = new Scrollbar( Scrollbar.HORIZONTAL ));
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    public void setDelimiters(String del) {
        delimiters = del;
    }

    /**
     * Turns y into a row index. With rowHeight 16, firstRow 3 and y 40, 40/16 = 2, giving row 5.
     * Any exception, including a row past the end of visibleNodes, is swallowed by the catch
     * below.
     */
    public boolean mouseMove(Event e , int x , int y ){
        int row = y / rowHeight + firstRow;
        try {
            // When the mouse is below the last row, the previously hovered row is redrawn without
            // hover, and prevHover is cleared so the next entry into a row counts as new.
            if (row > rowCount - 1) {
                if (hoverDrawn != null) {
                    hovering = false;
                    drawNode(hoverDrawn, (visibleNodes.indexOf(hoverDrawn)-firstRow)*rowHeight, true);
                    repaint();
                }
                prevHover = null;
            }
            hoverNode = (MyTreeNode) visibleNodes.elementAt(row);
            FontMetrics fm = offGraphics.getFontMetrics();
            int depth = hoverNode.getDepth();
            // Hit width covers the box, the icon column, both gaps, the baseline offset and the
            // label width, all measured with the current offscreen font.
            int width = boxSize + rowHeight + iconGap + textPadding + baselineOffset
                    + fm.stringWidth(hoverNode.label);
            // The hit box starts at the node's box column, rowHeight*depth + rowHeight/4, shifted
            // by hOffset and leftOffset, and half a box below the row top.
            if (new Rectangle( rowHeight * depth + rowHeight / 4 - hOffset + leftOffset, (row-firstRow)*rowHeight + boxSize/2,
                    width, rowHeight).inside(x,y)) {
                // Work is done only when the mouse enters a different node or hover was cleared.
                // Moving within one row repaints nothing.
                if ((hoverNode != prevHover) || (!hovering)) {
                    if (hoverDrawn != null) {
                        hovering = false;
                        drawNode(hoverDrawn, (visibleNodes.indexOf(hoverDrawn)-firstRow)*rowHeight, true);
                    }
                    // Nodes whose URL equals Def.ø get no hover colour. The status line is set to
                    // Def.þ instead.
                    if (!hoverNode.getUrl().equalsIgnoreCase(Def.ø)) {
                        hovering = true;
                        applet.showStatus(hoverNode.label);
                        drawNode(hoverNode, (visibleNodes.indexOf(hoverNode)-firstRow)*rowHeight, true);
                    } else {
                        applet.showStatus(Def.þ);
                    }
                    repaint();
                    prevHover = hoverNode;
                }
            } else {
                // Leaving the label area redraws the row without hover and rebuilds the whole view
                // through refresh.
                hovering = false;
                drawNode(hoverNode, (visibleNodes.indexOf(hoverNode)-firstRow)*rowHeight, true);
                applet.showStatus(Def.þ);
                refresh();
                repaint();
                prevHover = hoverNode;
            }
        } catch (Exception err) {}		// fallera nog om row-node låg utanför visibla

        // The event is always passed on to Panel, so returning from here does not consume it.
        return super.mouseMove(e, x, y);
    }

    /**
     * Each colour setter calls invalidate. drawTree reads the colours when it paints rows, so they
     * show from the next refresh.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        invalidate();
    }

    public Color getBackground() {
        return super.getBackground();
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        invalidate();
    }

    public Color getForeground() {
        return super.getForeground();
    }

    public void setSelectionForeground(Color c) {
        selectionForeground = c;
        invalidate();
    }

    public Color getSelectionForeground() {
        return selectionForeground;
    }

    public void setSelectionBackground(Color c) {
        selectionBackground = c;
        invalidate();
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setLinkColor(Color c) {
        linkColor = c;
        invalidate();
    }

    public void setHoverColor(Color c) {
        hoverColor = c;
        invalidate();
    }

    public Color getLinkColor() {
        return linkColor;
    }

    /**
     * Returns without change for a null node, a null parent or a parent not in the tree. exists
     * rebuilds allNodes, so every attach walks the whole tree.
     */
    public void attach(MyTreeNode sub, MyTreeNode node, int way) {
        if (sub == null) {
            return;
        }
        if (node == null) {
            return;
        }
        if (!exists(node)) {
            return;
        }

        switch (way) {
            case ADD_CHILD:		addChild(sub, node);		break;
            case ADD_SIBLING:	addSibling(sub, node);		break;
            case ADD_LAST_SIBLING:	addSibling(sub, node);		break;
        }
    }

    /**
     * pendingLayout starts true, so the first call always refreshes and later calls do nothing.
     */
    public void refreshIfPending() {
        if (pendingLayout) {
            refresh();
            pendingLayout = false;
        }
    }

    public MyTreeNode getRoot() {
        return root;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Viewable means present among the rowCount entries of visibleNodes, in an expanded branch,
     * not that the row is scrolled into view. The bound is the smaller of rowCount and the list
     * size, so a stale rowCount cannot index past the list.
     */
    boolean isViewable(MyTreeNode node) {
        int len = rowCount;
        if (visibleNodes.size() < len) {
            len = visibleNodes.size();
        }

        for (int i=0; i<len; i++) {
            try {
                if (node == visibleNodes.elementAt(i)) {
                    return true;
                }
            } catch (Exception e) {
                System.out.println("MyTreeView.viewable\nException 1: " + e.toString());
            }

        }
        return false;
    }

    /**
     * Matches by label text with equals, skipping nodes with no label. A null name always gives
     * false.
     */
    boolean isViewableName(String name) {
        if (name == null) {
            return false;
        }

        for (int i=0; i<rowCount; i++) {
            try {
                MyTreeNode node = (MyTreeNode) visibleNodes.elementAt(i);
                if ((node.label == null)) continue;
                if (name.equals(node.label)) {
                    return true;
                }
            } catch (Exception e) {
                System.out.println("MyTreeView.viewable\nException 2: " + e.toString());
            }

        }
        return false;
    }

    /**
     * countNodes runs first so that nodes attached since the last count are included. The
     * comparison is identity, not equals.
     */
    public boolean exists(MyTreeNode node) {
        countNodes();
        try {
            for (int i=0; i< nodeCount; i++) {
                if (node == allNodes.elementAt(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("MyTreeView.exists\nException 1: " + e.toString());
        }
        return false;
    }

    /**
     * Same scan as exists, matching by label text instead of by identity.
     */
    public boolean existsName(String name) {
        countNodes();
        if (name == null) {
            return false;
        }

        for (int i=0; i< nodeCount; i++) {
            try {
                MyTreeNode node = (MyTreeNode) allNodes.elementAt(i);
                if ((node.label == null)) continue;
                if (name.equals(node.label)) {
                    return true;
                }
            } catch (Exception e) {
                System.out.println("MyTreeView.exists\nException 2: " + e.toString());
            }
        }
        return false;
    }

    /**
     * The first call makes node the root and the selection. Later calls append node after the last
     * top-level node, so the top level is a sibling chain that starts at root.
     */
    public void setRoot(MyTreeNode node) {
        if (root == null) {
            root = node;
            selected = root;
            nodeCount = 1;
        } else {
            addSibling(node, root);
        }
    }

    /**
     * The first child is linked directly. Later children go through addSibling, which copies
     * parent from the last child. childCount grows on both paths, and nodeCount is raised once
     * either here or in addSibling.
     */
    void addChild(MyTreeNode sub, MyTreeNode node) {
        if (node.child == null) {
            node.child = sub;
            sub.parent = node;
            nodeCount++;
        } else {
            addSibling(sub, node.child);
        }
        node.childCount++;
    }

    /**
     * Walks to the end of node's chain, so appending costs one step per existing sibling. sub
     * takes the parent of the last sibling, which is node's parent.
     */
    void addSibling(MyTreeNode sub, MyTreeNode node) {
        MyTreeNode last = node;
        while (last.sibling != null) last = last.sibling;
        last.sibling = sub;
        sub.parent = last.parent;
        nodeCount++;
    }

    /**
     * Rebuilds allNodes and nodeCount from root and recomputes each depth, with root at 0.
     */
    private void countNodes() {
        nodeCount = 0;
        allNodes = new Vector();
        if (root != null) {
            root.depth = 0;
            countNodes(root);
        }
    }

    /**
     * Preorder: a node, then its subtree, then its later siblings. Siblings are reached by
     * recursion too, so the call depth grows with the length of a sibling chain as well as with
     * tree depth.
     */
    private void countNodes(MyTreeNode node) {
        nodeCount++;
        allNodes.addElement(node);
        if (node.child != null) {
            node.child.depth = node.depth + 1;
            countNodes(node.child);
        }
        if (node.sibling != null) {
            node.sibling.depth = node.depth;
            countNodes(node.sibling);
        }
    }

    /**
     * An empty tree leaves visibleNodes empty and rowCount 0. Otherwise nodeCount of at least 1
     * implies root is set, and maxWidth becomes the widest row found.
     */
    private void buildVisible() {
        visibleNodes = new Vector(nodeCount);

        if (nodeCount < 1) {
            rowCount = 0;
            return;
        }
        root.depth = 0;
        maxWidth = buildVisible(root, leftOffset);
        rowCount = visibleNodes.size();
    }

    /**
     * Adds node, and its expanded subtree and later siblings, to visibleNodes and returns the
     * widest right edge seen. With no Graphics, as before the panel is displayed, only node itself
     * is added and width comes back unchanged, so children and siblings are skipped until a later
     * refresh.
     */
    private int buildVisible(MyTreeNode node, int width) {
        if (node == null) {
            return 0;
        }
        visibleNodes.addElement(node);
        Graphics g = getGraphics();
        if (g != null) {
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            g.dispose();
            int childWidth, siblingWidth, x;
            // Right edge example: depth 2 and rowHeight 16 give x = 3*16 + 16 = 64, to which
            // textPadding and the label width are added.
            x = (node.depth + 1) * rowHeight + rowHeight;
            childWidth = x + textPadding + fm.stringWidth(node.label);
            if (childWidth < width) childWidth = width;
            int tmpWidth = childWidth;
            siblingWidth = x + textPadding + fm.stringWidth(node.label);
            if (siblingWidth < width) siblingWidth = width;
            // node.child is dereferenced whenever isExpanded returns true, and its depth is set
            // before recursing so the width uses the right indent.
            if (node.isExpanded()) {
                node.child.depth = node.depth + 1;
                tmpWidth = buildVisible(node.child, childWidth);
            }
            if (node.sibling != null) {
                node.sibling.depth = node.depth;
                siblingWidth = buildVisible(node.sibling, siblingWidth);
            }
            // A node's result is the larger of its subtree's width and its later siblings' width,
            // so the root call returns the maximum over all rows.
            if (tmpWidth > siblingWidth) {
                return tmpWidth;
            } else {
                return siblingWidth;
            }
        } else {
            return width;
        }
    }

    public boolean handleEvent(Event e) {
        // Scrollbar events carry the new value as an Integer in arg. Events without one are not
        // handled.
        if (e.target == vScroll) {
            if (e.arg == null) {
                return false;
            }
            // vScrollStep widens each move. With a step of 3, moving from row 5 to row 6 sets
            // firstRow to 8. Moves back are clamped at 0.
            if (firstRow != ((Integer) e.arg).intValue()) {
                int target = ((Integer) e.arg).intValue();
                if (target < firstRow) {
                    firstRow = target - (vScrollStep - 1);		// paging up
                } else {
                    firstRow = target + (vScrollStep - 1);		// paging down
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }

                refresh();
            }
        } else if (e.target == hScroll) {
            if (e.arg == null) {
                return false;
            }
            // Same scheme for the horizontal offset in pixels, using hScrollStep and clamping at
            // 0.
            if (hOffset != ((Integer) e.arg).intValue()) {
                int target = ((Integer) e.arg).intValue();
                if (target < hOffset) {
                    hOffset = target - (hScrollStep - 1);		// scrolling left
                } else {
                    hOffset = target + (hScrollStep - 1);		// scrolling right
                }
                if (hOffset < 0) {
                    hOffset = 0;
                }
                refresh();
            }
        }

        return super.handleEvent(e);
    }

    // --------------------- keyboard handling  --------------------
    public String selectPrevious() {
        MyTreeNode node;
        String url = null;
        // Moves the selection one row up and returns the node's URL, or null when its URL equals
        // Def.ø, when selected is already at row 0 or when it is not among the visible rows.
        int i = visibleNodes.indexOf(selected);
        if (i > 0) {
            i--;
            node = (MyTreeNode) visibleNodes.elementAt(i);
            moveSelection(node, true);
            if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                node.markVisited();
                if (syncSelection) {
                    getRoot().markUrl(node.getUrl());
                }
                url = node.getUrl();
            }
            requestFocus();
            refresh();
        }
        return url;
    }

    /**
     * If selected is not in visibleNodes, indexOf gives -1 and the step to 0 selects the first
     * row.
     */
    public String selectNext() {
        MyTreeNode node;
        String url = null;
        int i = visibleNodes.indexOf(selected);
        if (i < (rowCount - 1)) {
            i++;
            if (i >= 0) {
                node = (MyTreeNode) visibleNodes.elementAt(i);
                moveSelection(node, true);
                if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                    node.markVisited();
                    if (syncSelection) {
                        getRoot().markUrl(node.getUrl());
                    }
                    url = node.getUrl();
                }
                requestFocus();
            }
            refresh();
        }
        return url;
    }


    /**
     * Like selectPrevious, but opens the node's URL with showDocument in the node's target instead
     * of returning it. Failures are printed and otherwise ignored.
     */
    public void openPrevious() {
        MyTreeNode node;
        int i = visibleNodes.indexOf(selected);
        if (i > 0) {
            i--;
            node = (MyTreeNode) visibleNodes.elementAt(i);
            moveSelection(node, true);
            if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                node.markVisited();
                if (syncSelection) {
                    getRoot().markUrl(node.getUrl());
                }
            }
            requestFocus();
            refresh();
            if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                try {
                    applet.getAppletContext().showDocument(
                            new URL( node.getUrl() ), node.getTarget() );
                } catch (Exception err) {
                    System.out.println("MyTreeView:mouseDown\nException: " + err.toString());
                }
            }
        }
    }

    /**
     * The downward counterpart of openPrevious. It also starts from row 0 when selected is not
     * among the visible rows.
     */
    public void openNext() {
        MyTreeNode node;
        int i = visibleNodes.indexOf(selected);
        if (i < (rowCount - 1)) {
            i++;
            if (i >= 0) {
                node = (MyTreeNode) visibleNodes.elementAt(i);
                moveSelection(node, true);
                if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                    node.markVisited();
                    if (syncSelection) {
                        getRoot().markUrl(node.getUrl());
                    }
                }
                requestFocus();
                refresh();
                if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                    try {
                        applet.getAppletContext().showDocument(
                                new URL( node.getUrl() ), node.getTarget() );
                    } catch (Exception err) {
                        System.out.println("MyTreeView:mouseDown\nException: " + err.toString());
                    }
                }
            }
        }
    }


    /**
     * Only an expanded selection is toggled, so the left arrow does nothing on a collapsed or leaf
     * node.
     */
    public void collapseSelected() {
        if (selected.isExpanded()) {
            selected.toggle();
            refresh();
        }
    }

    /**
     * loadChildren runs before toggle so that a branch loaded on demand has its real children in
     * place when it opens.
     */
    public void expandSelected() {
        if (selected.isExpandable() && !selected.isExpanded()) {
            loadChildren(selected);
            selected.toggle();
            refresh();
        }
    }

    /**
     * Key codes are AWT Event values.
     */
    public boolean keyDown( Event e , int key ){

        // UP and DOWN open documents through openPrevious and openNext, not just move the
        // selection. ENTER only takes focus and redraws. Returning false lets the event propagate.
        switch (key) {
            case Event.ENTER:	requestFocus();		// enter
                refresh();
                break;

            // --- arrows
            case Event.UP:	openPrevious();		break; // arrow up
            case Event.DOWN:	openNext();			break; // arrow down
            case Event.LEFT:	collapseSelected();	break; // arrow left
            case Event.RIGHT:	expandSelected();	break; // arrow right

        }
        return false;
    }

    public boolean mouseDown(Event e , int x , int y ){
        MyTreeNode node;
        // Same row arithmetic as mouseMove. A click below the last row is ignored and not
        // consumed.
        int row = y / rowHeight + firstRow;
        if (row > rowCount - 1) {
            return false;
        }

        node = (MyTreeNode) visibleNodes.elementAt( row );
        int depth = node.getDepth();
        boolean open = true;

        FontMetrics fm = offGraphics.getFontMetrics();

        // Same hit width as mouseMove, but this rectangle starts at the row top rather than half a
        // box below it.
        int width = boxSize + rowHeight + iconGap + textPadding + baselineOffset
                + fm.stringWidth(node.label);

        // mouse on node?
        if (new Rectangle( rowHeight * depth + rowHeight / 4 - hOffset + leftOffset,
                (row-firstRow)*rowHeight, width, rowHeight).inside(x,y)) {
            open = true;

            // mouse on toggler?
            if (new Rectangle( rowHeight * depth + rowHeight / 4 - hOffset + leftOffset,
                    (row-firstRow)*rowHeight, boxSize, rowHeight).inside(x,y)) {
                // A click inside the box column of an expandable node toggles it instead of
                // opening its URL.
                open = false;

                if (node.isExpandable()) {
                    node.toggle();
                    // loadChildren runs on both opening and closing. It returns at once unless the
                    // first child's URL ends with .dat or .zip.
                    loadChildren(node);
                    // mark is false, so toggling a branch moves the selection without changing any
                    // highlight.
                    moveSelection(node, false);
                    refresh();

                    // mouse on icon or to the right of it?
                } else if (new Rectangle( rowHeight * depth + rowHeight / 4 - hOffset
                        + leftOffset + boxSize + iconGap,
                        (row-firstRow)*rowHeight, rowHeight + rowHeight / 4, rowHeight).inside(x,y)) {

                    open = true;
                }
            }
            // open is still true when the click hit the label area outside the box. The node is
            // then selected, marked visited and its URL shown in the node's target.
            if (open) {			// now execute windowopening
                moveSelection(node, true);
                if (!node.getUrl().equalsIgnoreCase(Def.ø)) {
                    node.markVisited();
                    if (syncSelection) {		// Sync with brother nodes
                        getRoot().markUrl(node.getUrl());
                    }
                    try {
                        applet.getAppletContext().showDocument(new URL( node.getUrl() ), node.getTarget() );
                    } catch (Exception err) {
                        System.out.println("MyTreeView:mouseDown\nException: " + err.toString());
                    }
                }
                refresh();
            }
            return true;
        }
        // Clicks beside the node's hit box are consumed as well.
        return true;
    }

    /**
     * Loads a branch on demand. A first child whose URL ends with .dat or .zip names a data file,
     * and that child is replaced by the nodes parsed from the file.
     */
    public void loadChildren(MyTreeNode parent) {
        if (parent.child == null) {
            return;
        }
        if (!(parent.child.getUrl().endsWith(".dat") || parent.child.getUrl().endsWith(".zip"))) return;
        if (applet != null) {
            applet.showStatus(Def.ð);
        }
        String path = parent.child.getUrl();
        // baseDir becomes the directory of the data file, for example "a/b/" for "a/b/sub.dat", so
        // relative URLs and images in it resolve there.
        baseDir = path.substring(0, path.lastIndexOf("/")+1);
        String contentText = readText(parent.child.getUrl(), encoding);
        // A file that cannot be read drops the child that named it, leaving the parent with no
        // child.
        if (contentText.equals(Def.ø)) {
            parent.child = null;
            return;
        }
        // Replaces the shared tokenizer and the jar state. Later readNode and createNode calls use
        // this file until another load.
        tokens = new StringTokenizer(contentText, delimiters);
        firstFile = tokens.nextToken().trim();
        usesJar = firstFile.endsWith(Def.ÿ);
        if (usesJar) {
            jar = new JarResources(baseDir + firstFile);
            imageCache = new Hashtable(10);
        } else {
            jar = null;
            imageCache = null;
        }
        MyTreeNode firstNode = readNode();
        MyTreeNode node = firstNode;
        // Unlinks the child that named the file before parsing, so the first parsed node becomes
        // the first real child.
        parent.child = null;
        // Setting parent.level one below the first node's level makes loadSiblings attach that
        // node as a child. A first level of 3 gives the parent level 2.
        parent.level = firstNode.level - 1;
        while (node != null) {
            // A node below parent's level has nothing to nest in, so it takes that level.
            if (node.level < parent.level) {
                node.level = parent.level;
            }
            node = loadSiblings(parent, node);
        }

        if (applet != null) {
            // finish is called on the first loaded node only when an applet is present.
            firstNode.finish();
            applet.showStatus(Def.þ);
        }
    }

    // ------------------ accessors -----------------------------------
    public MyTreeNode getSelected() {
        return selected;
    }

    /**
     * Null when nothing is selected. Otherwise the text comes from the node.
     */
    public String getSelectedText() {
        if (selected == null) {
            return null;
        }
        return selected.getText();
    }

    // ------------------ marking of selection ----------------------------
    private void moveSelection(MyTreeNode node, boolean mark) {
        // Reselecting the same node returns at once without redrawing.
        if (node == selected) {
            return;
        }
        MyTreeNode prevSelected = selected;
        // Only nodes whose URL is not Def.ø move the highlight. The old focusNode is toggled off
        // before the new node is toggled on.
        if (mark && !node.getUrl().equalsIgnoreCase(Def.ø)) {
            if (focusNode != null) {		// unfocus lastfocus
                focusNode.toggleHighlight();
            }
            node.toggleHighlight();
            focusNode = node;
        }
        selected = node;
        // Both rows are redrawn in the offscreen image at their on-screen offsets, the old one as
        // plain text and the new one with the selection background.
        drawNode(prevSelected, (visibleNodes.indexOf( prevSelected )-firstRow)*rowHeight, true );
        drawNode(node, (visibleNodes.indexOf( node )-firstRow)*rowHeight, true );
        int i = visibleNodes.indexOf(selected);
        // Scrolls by one row at most, which suits moves of one row. With viewHeight 300 and
        // rowHeight 20, (300-10)/20 = 14, so the view scrolls down once i reaches firstRow + 14.
        if (i < firstRow) {
            --firstRow;
            vScroll.setValue(firstRow);
            refresh();
        } else if (i >= firstRow + (viewHeight - rowHeight/2) / rowHeight) {
            ++firstRow;
            vScroll.setValue(firstRow);
            refresh();
        } else {	// repaint all to get rid of hover remains
            repaint();
        }
    }

    /**
     * Calls paint directly instead of using Component.update, which clears the area first and
     * would flicker before the offscreen copy is drawn.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension d = size();
        // A size change since the last drawing triggers a full refresh before the copy.
        if (d.width != viewWidth || d.height != viewHeight || sizeChanged) {
            refresh();
            sizeChanged = false;
        }
        if (offscreen != null) {
            g.drawImage(offscreen, 0, 0, this);
        }
    }

    public void refresh() {
        // buildVisible runs first because both scrollbar decisions depend on rowCount and
        // maxWidth.
        buildVisible();

        // The vertical bar appears once the rows no longer fit. With viewHeight 300 and rowHeight
        // 20 that happens beyond 14 rows, and the bar's visible amount is 300/20 = 15.
        if (rowCount > (viewHeight-10) / rowHeight) {
            vScroll.setValues(firstRow, viewHeight/rowHeight, 0, rowCount);
            vScroll.setPageIncrement(vScrollStep);
            vScrollWidth = Def.Ĥ;
            // The width reduction lasts only until drawTree, which resets viewWidth and viewHeight
            // to the panel size when they differ and recreates the offscreen image.
            viewWidth = viewWidth - vScrollWidth;
            getParent().repaint();
            vScroll.show();
        } else {
            vScroll.hide();
            viewWidth = viewWidth + vScrollWidth;
            vScrollWidth = 0;
            // Hiding the bar also resets scrolling to the first row.
            firstRow = 0;
        }
        // The horizontal bar appears when the widest row plus a 10-pixel margin exceeds the width.
        // Page and line increments are a tenth of the width, so 200 pixels give steps of 20.
        if (maxWidth + 10 > viewWidth) {
            hScroll.setValues(hOffset, viewWidth/2, 0, maxWidth);

            hScroll.setPageIncrement(viewWidth/10);
            hScroll.setLineIncrement(viewWidth/10);
            hScrollHeight = Def.Ĥ;
            viewHeight = viewHeight - hScrollHeight;
            getParent().repaint();
            hScroll.show();
        } else {
            hScroll.hide();
            viewHeight = viewHeight + hScrollHeight;
            hScrollHeight = 0;
            hOffset = 0;
        }
        // layout places the scrollbars after they are shown or hidden, before the tree is drawn
        // into the buffer.
        layout();
        drawTree();
        repaint();
    }

    /**
     * The offscreen image is recreated whenever the panel size differs from viewWidth and
     * viewHeight or a reshape is pending, and the old Graphics is disposed.
     */
    public void drawTree() {
        Dimension d = size();
        if (d.width != viewWidth || d.height != viewHeight ||
                offGraphics == null || sizeChanged)
        {
            try {
                offscreen = createImage(d.width, d.height);
            } catch (Exception e) {
                System.out.println("MyTreeView.drawTree\nException: " + e.toString());
            }

            if (offGraphics != null) {
                offGraphics.dispose();
            }
            if (offscreen != null) {
                offGraphics = offscreen.getGraphics();
            }
            viewWidth = d.width;
            viewHeight = d.height;
        }
        // The font and metrics are set before any row is drawn, because drawNode measures labels
        // with metrics.
        if (offGraphics != null) {
            offGraphics.setFont(font);
            metrics = offGraphics.getFontMetrics();
            offGraphics.setColor(getBackground());
            // Tiles the background image from the top-left corner using its current width and
            // height, drawing over black.
            if (backgroundImage != null) {
                for (int x = 0; x < d.width; x += backgroundImage.getWidth(this)) {
                    for (int y = 0; y < d.height; y += backgroundImage.getHeight(this)) {
                        offGraphics.drawImage(backgroundImage, x, y, backgroundImage.getWidth(this), backgroundImage.getHeight(this), Color.black, this);
                    }
                }
                repaint();
            } else {
                offGraphics.fillRect(0, 0, viewWidth, viewHeight);
            }

            // n is the row index just past the last drawn row. With firstRow 4, viewHeight 300 and
            // rowHeight 20 it is 19, capped at rowCount.
            int n = firstRow + viewHeight/rowHeight;
            if (n > rowCount) {
                n = rowCount;
            }

            if (rowCount > visibleNodes.size()) {	// guard against stale row count
                n = visibleNodes.size();
            }

            MyTreeNode node;
            int x, y, j;
            for (int i = firstRow; i < n; i++) {
                node = (MyTreeNode) visibleNodes.elementAt(i);
                // x is the connector column of the node. Depth 1 and rowHeight 20, with no
                // scrolling or left offset, give 40.
                x = ((node.depth+1) * rowHeight) - hOffset + leftOffset;		// create space to the left
                y = (i - firstRow) * rowHeight;
                offGraphics.setColor(getForeground());
                // Draws a dashed vertical line from this row down to the row of the next sibling,
                // m rows below, capped at n.
                if (node.sibling != null) {
                    int m = visibleNodes.indexOf(node.sibling) - i;
                    if (m > n) {
                        m = n;
                    }
                    drawDashedLine(x-rowHeight/2, y+rowHeight/2, x-rowHeight/2, y+rowHeight/2+m*rowHeight);
                }
                MyTreeNode sib;
                // If this node's previous sibling is above firstRow, its line would be cut off, so
                // a line is drawn from the top of the view down to this row. This scans every
                // earlier row for every drawn row.
                for (j=0; j<i; j++) {
                    sib = (MyTreeNode) visibleNodes.elementAt(j);
                    if (sib.sibling == node) {
                        if (j < firstRow) {
                            drawDashedLine(x-rowHeight/2, 0, x-rowHeight/2, y+rowHeight/2);
                        }
                    }
                }
                // An expanded node gets a short stub below it, half a row long, leading toward its
                // first child's row.
                if (node.isExpanded()) {
                    drawDashedLine(x+rowHeight/2, y+rowHeight, x+rowHeight/2, y+rowHeight+rowHeight/2);
                }
                offGraphics.setColor(getForeground());
                drawDashedLine(x-rowHeight/2, y+rowHeight/2, x+rowHeight/2, y+rowHeight/2);
                // The box is filled with the background to hide the dashed lines under it, then
                // outlined and crossed with a horizontal stroke. A collapsed node also gets a
                // vertical stroke, giving a plus. Depth 1 and rowHeight 20 put the box at x 25
                // with centre 30.
                if (node.isExpandable()) {
                    int xp = (rowHeight * node.depth + rowHeight / 4) - hOffset + leftOffset;
                    offGraphics.setColor(getBackground());
                    offGraphics.fillRect(xp, y+boxSize/2, boxSize, boxSize);
                    offGraphics.setColor(getForeground());
                    offGraphics.drawRect(xp, y + boxSize/2, boxSize, boxSize);
                    offGraphics.drawLine(xp + 2, y + rowHeight/2,
                            xp + boxSize-2, y + rowHeight/2);
                    xp = (rowHeight * node.depth + rowHeight / 2) - hOffset + leftOffset;
                    if (!node.isExpanded()) {
                        offGraphics.drawLine(xp, y + boxSize/2 + 2,
                                xp, y + boxSize/2 + boxSize-2);
                    }
                }
                // The icon is drawn iconGap to the right of the connector column, and the label
                // further right in drawNode.
                x = x + iconGap;
                Image icon_img = node.getIcon();

                if (icon_img != null) {
                    offGraphics.drawImage(icon_img, x, y, this);		// draws icon
                }
                if (node.label != null) {
                    // Only the selected row is drawn with its selection background.
                    drawNode(node, y, node == selected);
                }
            }
            offGraphics.setColor(getForeground());
            if (drawBorder) {
                offGraphics.drawRect(0, 0, viewWidth-1, viewHeight-1);
            }
        }
        // One System.gc runs for every gcInterval drawTree calls. A gcInterval of 0 or less never
        // matches once the counter passes it.
        if (!skipGc) {
            gcCounter++;
            if (gcCounter == gcInterval) {
                System.gc();
                gcCounter = 0;
            }
        }
    }

    private void drawNode(MyTreeNode node, int y, boolean focused) {
        // Label x is (depth + 2) * rowHeight + textPadding, shifted by the scroll offsets. Depth
        // 0, rowHeight 20 and textPadding 4 give 44.
        int x = ((node.depth+1) * rowHeight) + rowHeight
                + textPadding
                - hOffset + leftOffset ;

        offGraphics.setFont(font);

        Color nodeColor;
        // Colour priority: the selection colours for selected, then the hover colour while
        // hovering is set, then the link colour for special nodes, otherwise the foreground.
        if (node == selected) {
            nodeColor = selectionForeground;
            lastDrawn = node;

            // The selection background is filled only when focused is true, sized to the label
            // width plus 4 pixels.
            if (focused) {			// wipe background
                offGraphics.setColor(selectionBackground);
                offGraphics.fillRect(x - 1, y + 1, metrics.stringWidth(node.label) + 4, rowHeight - 1);
            }
        } else {
            if (hovering) {
                nodeColor = hoverColor;
                lastDrawn = node;
                hoverDrawn = node;
            } else {
                if (node.isSpecial()) {
                    nodeColor = getLinkColor();
                } else {
                    nodeColor = getForeground();
                }
            }
        }

        // The bevel starts rowHeight + textPadding left of the label so it surrounds the icon too.
        // hovering is cleared here, so one call consumes one hover request.
        if (hovering) {
            if (bevelHover) {
                drawBevel(true, x - 1 - rowHeight - textPadding, y,
                        metrics.stringWidth(node.label) + 4 + rowHeight + textPadding, rowHeight + 1);
            }
            hovering = false;
        }
        offGraphics.setColor(nodeColor);

        offGraphics.drawString(node.label, x, y+rowHeight-baselineOffset);
    }

    /**
     * Draws a one-pixel frame, light on the top and left and dark on the bottom and right when
     * raised, reversed otherwise, then sets the colour back to the background.
     */
    private void drawBevel(boolean raised, int x, int y, int w, int h) {
        Color c = getBackground();
        Color cLight = c.brighter();
        Color cDark = c.darker();
        int PEN_SIZE = 1;
        offGraphics.setColor(raised ? cLight : cDark);
        for (int i=0; i<PEN_SIZE; i++) {
            offGraphics.drawLine(x+i, y+i, x+w-1-i, y+i);
            offGraphics.drawLine(x+i, y+i, x+i, y+h-1-i);
        }
        offGraphics.setColor(raised ? cDark : cLight);
        for (int i=0; i<PEN_SIZE; i++) {
            offGraphics.drawLine(x+i, y+h-1-i, x+w-1-i, y+h-1-i);
            offGraphics.drawLine(x+w-1-i, y+h-1-i, x+w-1-i, y+i);
        }
        offGraphics.setColor(c);
    }

    /**
     * Dashes are one pixel drawn at every second pixel, so a line from y 10 to 16 marks 10, 12 and
     * 14. Lines must run right or down, because x1 >= x2 or y1 >= y2 draws nothing.
     */
    private void drawDashedLine(int x1, int y1, int x2, int y2) {
        if (y1 == y2) {
            for (int i = x1; i < x2; i=i+2) {
                offGraphics.drawLine(i, y1, i, y2);
            }
        } else {
            for (int i = y1; i < y2; i=i+2) {
                offGraphics.drawLine(x1, i, x2, i);
            }
        }
    }

    /**
     * Returns the index of the first non-space character only when the string starts with a space,
     * so "  a" gives 2. A string that starts with another character or is all spaces gives -1, and
     * an empty string throws on charAt(0).
     */
    private int firstNonSpace(String str) {
        int len = str.length();
        if (str.charAt(0) != ' ') {
            return -1;
        }
        for (int i=1; i<len; i++) {
            if (str.charAt(i) != ' ') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the new size and sets sizeChanged so the next paint recreates the buffer and layout.
     */
    public void reshape( int x, int y, int width, int height ){
        viewWidth = width;
        viewHeight = height;
        super.reshape( x, y, viewWidth, viewHeight );
        sizeChanged = true;
    }

    public synchronized Dimension minimumSize() {
        return( new Dimension( 50, 50 ) );
    }
    /**
     * Ignored so that no caller can replace the BorderLayout that positions the scrollbars.
     */
    public void setLayout( LayoutManager mgr ){ /*ignore*/ }

    /** Läsa in färger */
    public void readColors() {
        // Each of six colour parameters falls back to a Def value and is converted by IO.H before
        // its setter invalidates the panel. The applet must be set, so this is usable only after
        // the applet constructor.
        String bg_p = applet.getParameter(Def.Ā);
        if (bg_p == null) {
            bg_p = Def.ā;
        }
        setBackground(IO.H(bg_p));

        String fg_p = applet.getParameter(Def.Ă);
        if (fg_p == null) {
            fg_p = Def.ă;
        }
        setForeground(IO.H(fg_p));

        String sbg_p = applet.getParameter(Def.Ą);
        if (sbg_p == null) {
            sbg_p = Def.ą;
        }
        setSelectionBackground(IO.H(sbg_p));

        String sfg_p = applet.getParameter(Def.Ć);
        if (sfg_p == null) {
            sfg_p = Def.ć;
        }
        setSelectionForeground(IO.H(sfg_p));

        String lc_p = applet.getParameter(Def.Ĉ);
        if (lc_p == null) {
            lc_p = Def.ĉ;
        }
        setLinkColor(IO.H(lc_p));

        String hc_p = applet.getParameter(Def.Ċ);
        if (hc_p == null) {
            hc_p = Def.ċ;
        }
        setHoverColor(IO.H(hc_p));
    }

    public void setTreeFont(Font newFont) {
        // The field matters more than setFont, since buildVisible, drawTree and drawNode all set
        // this font on their Graphics.
        font = newFont;
        setFont(font);
    }

    /**
     * Nodes are read in order. A node deeper than parent becomes parent's child, at any depth
     * difference. An equal level becomes parent's sibling. A shallower node is returned to the
     * caller, which tries it against its own parent.
     */
    public MyTreeNode loadSiblings(MyTreeNode parent, MyTreeNode node) {
        MyTreeNode nextNode;

        while (tokens.hasMoreTokens()) {
            if (node == null) {
                return null;
            }
            if (node.level > parent.level) {
                attach(node, parent, ADD_CHILD);
            } else if ( node.level == parent.level) {
                attach(node, parent, ADD_SIBLING);
            } else {
                return node;
            }
            // Each node read is tried first as the parent of the next, so one call is nested per
            // node until a shallower level returns. A long run of same-level nodes therefore nests
            // one call per node.
            nextNode = readNode();
            if (nextNode == null) {
                return null;
            }
            node = loadSiblings(node, nextNode);
        }

        // Runs when the tokens ran out while a node was still unattached, placing it by the same
        // three level rules.
        if (node != null) {
            if (node.level > parent.level) {
                attach(node, parent, ADD_CHILD);
            } else if ( node.level == parent.level) {
                attach(node, parent, ADD_SIBLING);
            } else {
                return node;
            }
        }

        return null;
    }

    /**
     * Takes seven tokens in this order: level, label, url, target, image name, selected image name
     * and contents. A missing token or a non-numeric level prints a message and returns null,
     * which ends the loading loops, and tokens already taken are lost.
     */
    public MyTreeNode readNode() {
        try {
            if (loadCount == 20) {
                loadCount = 0;
                System.gc();
            }
            loadCount++;
            return ( createNode(
                    Integer.parseInt(tokens.nextToken().trim()),
                    tokens.nextToken().trim(), tokens.nextToken().trim(),
                    tokens.nextToken().trim(), tokens.nextToken().trim(),
                    tokens.nextToken().trim(), tokens.nextToken().trim() ));
        } catch (NoSuchElementException e) {
            System.out.println("MyTreeView.loadParameters\nException 1: " + e.toString());
        } catch (NumberFormatException e) {
            System.out.println("MyTreeView.loadParameters\nException 2: " + e.toString());
        } catch (Exception e) {
            System.out.println("MyTreeView.loadParameters\nException 3: " + e.toString());
        }
        return null;
    }

    private Image loadJarImage(String name) {
        // Requires imageCache, which load and loadChildren create whenever they set jar. A name
        // seen before is served from the cache.
        Image img = (Image) imageCache.get(name);
        if (img != null) {
            return img;
        }
        // A null from jar.Æ yields no image.
        byte[] b = jar.Æ(name);
        if (b == null) {
            return null;
        }
        img = getToolkit().createImage(b);
        // pre-load image
        prepareImage(img, null);

        // MediaTracker blocks until decoding finishes. A failed or interrupted load returns null
        // without caching, so the same name is tried again on the next request.
        MediaTracker mt = new MediaTracker(this);
        // mediatracker requires an ID, an arbitrary number will do if
        // only one image is being tracked
        mt.addImage(img, 0);
        try {
            mt.waitForID(0);	// wait for load to complete
        } catch (InterruptedException e1) {
            return null;	// loading the image failed
        }
        if (mt.isErrorAny()) {
            // loading the image failed
            return null;
        }
        // image loaded fine
        imageCache.put(name, img);
        return img;
    }

    public MyTreeNode createNode( int level, String label, String url,
                                  String target, String img_name,
                                  String selected_img_name, String contents ){
        // Archive data takes icons from the jar. Otherwise loadImage searches the data
        // directories.
        Image img = null, selimg = null;


        if (jar != null) {
            img = loadJarImage(img_name);
            selimg = loadJarImage(selected_img_name);
        } else {
            img = loadImage(img_name, 0);
            selimg = loadImage(selected_img_name, 0);
        }
        String s = url;
        // URLs equal to Def.ø or starting with Def.ù, Def.û, Def.ý, Def.å or Def.ú are left as
        // written. Any other URL gets baseDir prefixed unless it starts with Def.ü.
        if (!url.equalsIgnoreCase(Def.ø)
                && !url.startsWith(Def.ù)
                && !url.startsWith(Def.û)
                && !url.startsWith(Def.ý)
                && !url.startsWith(Def.å)
                && !url.startsWith(Def.ú)) {
            if (!s.startsWith(Def.ü)) {	// prepend baseDir to relative urls
                s = baseDir + url;
            }
            // Two backslashes right after the Def.ü prefix become a single slash, and then every
            // '|' becomes ':'.
            if (s.startsWith(Def.ü)
                    && s.charAt(Def.ü.length()) == '\\'
                    && s.charAt(Def.ü.length()+1) == '\\') {
                s = Def.ü + "/" + s.substring(Def.ü.length() + 2);
            }
            s = s.replace('|', ':');				// '|' stands for ':'
        } else if (url.startsWith(Def.ý)) {
            s = baseUrl + url;
        }

        s = normalizePath(s);
        String t = target;
        // A target equal to Def.ø falls back to defaultTarget, which initialize or reload must
        // have set.
        if (t.equals(Def.ø)) {
            t = defaultTarget;
        }

        return ( new MyTreeNode( level, label, img, selimg, s, t, contents ) );
    }

    /**
     * Removes each "..", together with the segment before it, by cutting from the last Def.ý found
     * at or before index i-3 through the two dots, then searching again from 0. A ".." at index 10
     * searches back from index 7.
     */
    private String normalizePath(String str) {
        String withoutParentPath = str;
        int i = 0;
        while ((i = withoutParentPath.indexOf("..", i)) != -1) {
            // A ".." with no Def.ý at or before index i-3 makes lastIndexOf return -1, and
            // substring(0, -1) throws.
            String begin = withoutParentPath.substring(0, withoutParentPath.lastIndexOf(
                    Def.ý, i - 3));

            String end = withoutParentPath.substring(i + 2);
            withoutParentPath = begin + end;
            i = 0;
        }
        return withoutParentPath;
    }

    /**
     * Searches for an image by index: 0 uses baseDir plus firstFile (skipped when firstFile equals
     * Def.ø), 1 uses baseDir plus Def.è, 2 uses docBase plus lastFile, 3 uses docBase plus Def.è,
     * and 4 gives null. Each failure retries with the next index.
     */
    public synchronized Image loadImage(String filename, int index){
        Image img = null;
        if (applet == null) {
            return img;
        }
        if (filename.equalsIgnoreCase(Def.ø)) {
            return img;
        }
        String url = Def.ø;
        String dir = Def.ø;
        switch(index) {
            case 0:
                if (firstFile.equalsIgnoreCase(Def.ø)) {
                    return loadImage(filename, ++index);
                }
                url = baseDir;
                dir = firstFile;
                break;
            case 1:
                url = baseDir;
                dir = Def.è;
                break;
            case 2:
                if (lastFile.equalsIgnoreCase(Def.ø)) {
                    return loadImage(lastFile, ++index);
                }
                url = docBase;
                dir = lastFile;
                break;
            case 3:
                url = docBase;
                dir = Def.è;
                break;
            case 4:
                return null;
        }

        try {

            // A dir starting with Def.ù or Def.ú is used alone. One starting with Def.ý is put
            // after baseUrl. Any other dir is joined to the base chosen above.
            if (dir.startsWith(Def.ù)
                    || dir.startsWith(Def.ú)) {
                img = applet.getImage(new URL( dir + "/" + filename ));
                prepareImage(img, null);
            } else if (dir.startsWith(Def.ý)) {
                img = applet.getImage(new URL( baseUrl + dir + "/" + filename ));
                prepareImage(img, null);
            } else {
                img = applet.getImage(new URL( url+dir + "/" + filename ));
                prepareImage(img, null);
            }
            // waitForID blocks this thread until the image loads. A tracker error sends the search
            // to the next location.
            MediaTracker mt = new MediaTracker( this );
            mt.addImage( img, 0 );
            mt.waitForID( 0 );
            if ( mt.isErrorAny() ) {
                IO.G(("Kan inte hitta bilden: " + url+dir + "/" + filename));
                img = loadImage(filename, ++index);
            }
        }
        catch ( java.lang.InterruptedException e1 ) {
            IO.G("InterruptedException " + e1.toString());
            img = loadImage(filename, ++index);
        } catch (java.lang.NullPointerException e2) {
            IO.G("NullPointerException " + e2.toString());
            img = loadImage(filename, ++index);
        } catch (Exception e) {
            IO.G("Exception " + e.toString());
            img = loadImage(filename, ++index);
        }
        return img;
    }

    // ---------------------- loading  ---------------------------------
    public void load(String dir, String datafile){
        // Both baseDir and docBase become dir, so relative URLs and images in the top-level file
        // resolve against it.
        if (applet != null) {
            applet.showStatus(Def.ï);
        }

        baseDir = dir;
        docBase = dir;

        String contentText = readText(dir+datafile, encoding);
        // An unreadable file adds no nodes.
        if (contentText.equals(Def.ø)) {
            return;
        }
        tokens = new StringTokenizer(contentText, delimiters);
        // The first token names a directory or archive, not a node. A name ending with Def.ÿ
        // switches image loading to that archive.
        firstFile = tokens.nextToken().trim();
        usesJar = firstFile.endsWith(Def.ÿ);
        if (!firstFile.equalsIgnoreCase(Def.ø)) {
            lastFile = firstFile;
        }
        if (usesJar) {
            jar = new JarResources(dir + firstFile);
            imageCache = new Hashtable(10);
        } else {
            jar = null;
            imageCache = null;
        }

        // Two nodes are read before setRoot. When a root already exists, setRoot appends the new
        // first node after the top-level chain, so a second load adds nodes instead of replacing
        // the tree.
        MyTreeNode firstNode = readNode();
        MyTreeNode node = readNode();
        setRoot( firstNode );

        while (node != null) {
            // A node below the first node's level has nothing to nest in, so it takes that level.
            if (node.level < firstNode.level) {
                node.level = firstNode.level;
            }
            // firstNode serves as the level reference, so deeper nodes become its children and
            // equal levels its siblings.
            node = loadSiblings(firstNode, node);
        }

        if (applet != null) {
            firstNode.finish();
            applet.showStatus(Def.þ);
        }
    }


    private String readText(String s, String enc) {
        // Names ending with .dat are read as text. Anything else is opened through JarResources,
        // and a null from jar.Å() yields Def.ø.
        if (s.endsWith(".dat")) {
            return readDatFile(s, enc);
        } else {
            JarResources jar = new JarResources(s);
            byte[] stream = jar.Å();
            if (stream == null) {
                return Def.ø;
            }
            if (enc == null) {
                return new String(stream);
            } else {
                return readLines(new ByteArrayInputStream(stream), enc);
            }
        }
    }

    /**
     * Lines are joined with no separator, so "a;b" followed by "c" becomes "a;bc". Tokens must
     * therefore be split by delimiters within lines. Any read error returns Def.ø and drops what
     * was read.
     */
    private String readLines(InputStream in, String enc) {
        BufferedReader filin = null;
        StringBuffer data = new StringBuffer();
        String k;
        try {
            if (enc != null) {
                filin = new BufferedReader(new InputStreamReader(in, enc));
            } else {
                filin = new BufferedReader(new InputStreamReader(in));
            }
            k = filin.readLine();
        } catch (Exception e) {
            return Def.ø;
        }
        while (k != null) {
            try {
                data.append(k);
                k = filin.readLine();
            } catch (Exception e) {
                return Def.ø;
            }
        }
        return data.toString();
    }

    private String readDatFile(String s, String enc) {
        FilterInputStream in = null;
        String res = Def.ø;
        try {
            // Names starting with Def.ù, Def.ú or Def.ü are opened as URLs, and all others as
            // local files.
            if (s.startsWith(Def.ù)
                    || s.startsWith(Def.ú)
                    || s.startsWith(Def.ü)) {
                in = new DataInputStream(new URL(s).openStream());
            } else {
                in = new DataInputStream(new FileInputStream(s));
            }
            res = readLines(in, enc);
        } catch (Exception e) { System.out.println("Loadfile " + e); };
        // If opening failed, in is null and close throws, which is caught and also yields Def.ø.
        try {
            in.close();
        } catch (Exception e) { return Def.ø; }
        return res;
    }


    public synchronized Dimension preferredSize() {
        return( new Dimension( 175, 125 ) );
    }

    // ---------------------- initializing  ---------------------------------
    public void initialize(String dir, String datafile) {
        // The font is set first because buildVisible and drawTree measure labels with it.
        // defaultTarget is set before load because createNode substitutes it for empty targets.
        String font_p = applet.getParameter(Def.Ĩ);
        if (font_p == null) {
            font_p = Def.ĩ;
        }
        setTreeFont(IO.F(font_p));

        readColors();

        defaultTarget = applet.getParameter(Def.Ħ);
        if (defaultTarget == null) {
            defaultTarget = Def.ħ;
        }
        defaultTarget = defaultTarget.trim();

        load(dir, datafile);			// load up tree

        String bg_image = applet.getParameter(Def.ê);
        if (bg_image != null) {
            // The background is looked up after load, because loadBackground uses the docBase and
            // lastFile that load sets.
            backgroundImage = loadBackground(bg_image, 0);			// load up background
            invalidate();
        }
        refresh();

        if (!skipGc) {
            gcCounter = 0;
            System.gc();
        }

    }

    /**
     * Handles only indices 0 (docBase plus lastFile) and 1 (docBase plus Def.è). Any failure
     * continues in loadImage at the next index, so the remaining attempts follow loadImage's order
     * from that point.
     */
    private Image loadBackground(String filename, int index) {
        Image img = null;

        if (filename.equalsIgnoreCase(Def.ø)) {
            return img;
        }
        String url = Def.ø;
        String dir = Def.ø;
        switch(index) {
            case 0:
                if (lastFile.equalsIgnoreCase(Def.ø)) {
                    return loadImage(lastFile, ++index);
                }
                url = docBase;
                dir = lastFile;
                break;
            case 1:
                url = docBase;
                dir = Def.è;
                break;
            case 4:
                return null;

        }

        try {
            if (dir.startsWith(Def.ù)
                    || dir.startsWith(Def.ú)) {
                img = applet.getImage(new URL( dir + "/" + filename ));
                prepareImage(img, null);
            } else if (dir.startsWith(Def.ý)) {
                img = applet.getImage(new URL( baseUrl + dir + "/" + filename ));
                prepareImage(img, null);
            } else {
                img = applet.getImage(new URL( url+dir + "/" + filename ));
                prepareImage(img, null);
            }
            MediaTracker mt = new MediaTracker( this );
            mt.addImage( img, 0 );
            mt.waitForID( 0 );
            if ( mt.isErrorAny() ) {
                IO.G(("Could not find picture: " + url+dir + "/" + filename ));
                img = loadImage(filename, ++index);
            }
        }
        catch ( java.lang.InterruptedException e1 ) {
            IO.G("InterruptedException " + e1.toString());
            img = loadImage(filename, ++index);
        } catch (java.lang.NullPointerException e2) {
            IO.G("NullPointerException " + e2.toString());
            img = loadImage(filename, ++index);
        } catch (Exception e) {
            IO.G("Exception " + e.toString());
            img = loadImage(filename, ++index);
        }
        return img;
    }

    /** JavaScript methods to get data */
    public synchronized String normalize(String url) {
        // Backslashes become slashes, '|' becomes ':', and any "#" fragment is cut off before
        // lookup.
        String normalizedUrl = url.replace('\\', '/').replace('|',':');
        int pos = normalizedUrl.indexOf("#", 0);
        if (pos != -1) {
            normalizedUrl = normalizedUrl.substring(0,pos);
        }

        String fullUrl = normalizedUrl;
        // One or two slashes directly after the Def.ü prefix are removed.
        if (normalizedUrl.startsWith(Def.ü)) {
            if (normalizedUrl.charAt(Def.ü.length()) == '/'
                    && normalizedUrl.charAt(Def.ü.length()+1) == '/') {
                fullUrl = Def.ü + normalizedUrl.substring(Def.ü.length() + 2);
            } else if (normalizedUrl.charAt(Def.ü.length()) == '/') {
                fullUrl = Def.ü + normalizedUrl.substring(Def.ü.length() + 1);
            }
        }
        int p = 0;
        int q = 0;
        String retval = "";
        // Replaces each "%20" with a space. For "a%20b" the pieces "a " and "b " are joined, and
        // the final trim gives "a b". The trim also removes spaces at either end of the input, and
        // an empty string returns "".
        while (p < fullUrl.length()) {
            q = fullUrl.indexOf("%20", p);
            if (q == -1) {
                q = fullUrl.length();
            }
            retval = retval + fullUrl.substring(p, q);
            retval = retval + " ";
            p = q + 3;
        }

        return retval.trim();
    }

    public synchronized String getNextUrl(String url) {
        String normalizedUrl = normalize(url);
        // Lookups use root.find on the normalized URL. An unknown URL, or a node with no later
        // sibling, returns null.
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.sibling != null) {
            return tn.sibling.getUrl();
        }
        return null;
    }

    public synchronized String getPreviousUrl(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && (tn = previousSibling(tn)) != null) {
            return tn.getUrl();
        }
        return null;
    }

    /**
     * Null for a first child.
     */
    private MyTreeNode previousSibling(MyTreeNode node) {
        // Top-level nodes have no parent, so the walk starts from root. It stops at the node whose
        // sibling is node.
        MyTreeNode prev = (node.parent != null) ? node.parent.child : root;
        while (prev != null && prev.sibling != node) {
            prev = prev.sibling;
        }
        return prev;
    }

    public synchronized String getPathText(String url) {
        String normalizedUrl = normalize(url);
        // Builds the text from the top ancestor down, joined with " : ", such as "A : B : C".
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null) {
            String text = tn.getText();
            while (tn.parent != null) {
                tn = tn.parent;
                text = tn.getText() + " : " + text;
            }
            return text;
        }
        return null;
    }

    public synchronized String getNextText(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.sibling != null) {
            return tn.sibling.getText();
        }
        return null;
    }

    public synchronized String getPreviousText(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && (tn = previousSibling(tn)) != null) {
            return tn.getText();
        }
        return null;
    }

    public synchronized String getText(String url) {
        String normalizedUrl = normalize(url);
        // Uses root.findLoose, unlike the sibling and parent lookups, which use root.find.
        MyTreeNode tn = root.findLoose(normalizedUrl);
        if (tn != null) {
            return tn.getText();
        }
        return null;
    }

    public synchronized String getParentText(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.parent != null) {
            return tn.parent.getText();
        }
        return null;
    }

    public synchronized String getChildText(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.child != null) {
            return tn.child.getText();
        }
        return null;
    }

    public synchronized String getUrl(String text) {
        // The text argument is passed through normalize as well, so backslashes, '|', '#'
        // fragments and "%20" in it are rewritten before findLoose.
        String normalizedUrl = normalize(text);
        MyTreeNode tn = root.findLoose(normalizedUrl);
        if (tn != null) {
            return tn.getUrl();
        }
        return null;
    }

    public synchronized String getParentUrl(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.parent != null) {
            return tn.parent.getUrl();
        }
        return null;
    }

    public synchronized String getChildUrl(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        if (tn != null && tn.child != null) {
            return tn.child.getUrl();
        }
        return null;
    }

    /** JavaScript methods to control function */

    public synchronized void markVisited(String url) {
        // The node is marked even when it is hidden. The selection and view move only if it lies
        // in an expanded branch.
        MyTreeNode tn = root.find(normalize(url));
        if (tn != null) {
            tn.markVisited();
            if (syncSelection) {		// Sync with brother nodes
                getRoot().markUrl(tn.getUrl());
            }
            if (isViewable(tn)) {
                moveSelection(tn, true);
                refresh();
            }

        }
    }

    /**
     * Expands parents upward and stops climbing at the first ancestor that is already expanded.
     */
    private void expandAncestors(MyTreeNode node) {
        if (node.parent != null) {
            if (!node.parent.isExpanded()) {
                node.parent.expand();
                expandAncestors(node.parent);
            }
        }
    }

    public synchronized boolean selectNode(String url) {
        String normalizedUrl = normalize(url);
        MyTreeNode tn = root.find(normalizedUrl);
        // An unknown URL or the current selection changes nothing, and true is returned in every
        // case.
        if (tn != null && tn != selected) {
            if (isViewable(tn)) {
                moveSelection(tn, true);
                int i = visibleNodes.indexOf(tn);
                // Scrolls when the row is at or past the last fully visible row, or at or above
                // firstRow. Rows beyond 4 are placed three rows below the top for context, so row
                // 10 gives firstRow 7.
                if ( i >= (firstRow + (viewHeight - rowHeight/2) / rowHeight) ||
                        (firstRow - i>= 0)) {
                    if (i>4) i = i-3; //not at top
                    firstRow = i;
                    vScroll.setValue(i);
                }
                refresh();
            } else {
                expandAncestors(tn);
                buildVisible();
                // If opening the path makes more than maxNodes rows, the whole tree is collapsed
                // and only the path to tn is reopened.
                if (visibleNodes.size() > maxNodes) {
                    root.collapseAll();
                    expandAncestors(tn);
                    buildVisible();
                }
                // The highlight is moved here by hand rather than through moveSelection, whose
                // scroll logic assumes one-row moves.
                if (focusNode != null && focusNode != tn) {
                    focusNode.toggleHighlight();
                }
                selected = tn;
                selected.toggleHighlight();
                focusNode = selected;

                int i = visibleNodes.indexOf(tn);
                if (i>4) i = i-3; //not at top
                firstRow = i;
                vScroll.setValue(i);

                refresh();
            }
        }
        return true;
    }

    public void reload(String dir, String datafile, boolean forced) {
        // The default target is reset to Def.ħ without reading the applet parameter.
        defaultTarget = Def.ħ;
        defaultTarget = defaultTarget.trim();
        load(dir, datafile);

        if (forced) {			// start load all root children
            MyTreeNode parent;
            // The loop asks root.firstPending again after each loadChildren and stops once it
            // returns null. The tree is then pruned with prune(0).
            parent = root.firstPending();
            while (parent != null) {
                loadChildren(parent);
                parent = root.firstPending();
            }
            root.prune(0);
        }
    }
}
