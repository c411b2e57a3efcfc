/*
 * Drives TreeBrowse end to end through TestHost. setUp writes a tree file, a sub-tree file and
 * four PNG icons into a folder owned by the test. start() shows the applet and waits until it is
 * ready and its rows appear. Each test then clicks, presses keys or calls page methods, and checks
 * nodes, showDocument records and status lines. Rows count from the top with the root as row 0,
 * and a collapsed node hides its children.
 */
package rentavia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentavia.applet.treebrowse.AppletPanel;
import rentavia.applet.treebrowse.MyFrame;
import rentavia.tree.MyTreeNode;
import rentavia.tree.MyTreeView;

import static org.junit.Assert.*;

public class TreeBrowseTest {
    /**
     * The first line names the image folder; each record that follows has seven fields: level,
     * label, url, target, icon, selected icon and a last field. The levels 0,1,2,2,1,2,1 give Root
     * three children. Group's only child is a placeholder whose url ends in ".dat", which
     * firstPending treats as an unloaded sub-tree. Last reuses a.htm from Page A.
     */
    static final String TREE = "images;\n"
        + "0;Root;index.htm;none;folder.png;open.png;none;\n"
        + "1;Chapter;chapter.htm;none;folder.png;open.png;none;\n"
        + "2;Page A;a.htm;left;page.png;pagesel.png;none;\n"
        + "2;Page B;sub/my page.htm;none;page.png;pagesel.png;none;\n"
        + "1;Group;none;none;folder.png;open.png;none;\n"
        + "2;sub.dat;sub.dat;none;none;none;none;\n"
        + "1;Last;a.htm;none;page.png;pagesel.png;none;\n";
    /**
     * The level-0 records here replace the placeholder; tests find them as the children of the
     * node that held it.
     */
    static final String SUB = "images;\n"
        + "0;Sub A;suba.htm;none;page.png;pagesel.png;none;\n"
        + "0;Sub B;subb.htm;none;page.png;pagesel.png;none;\n";

    /**
     * Each test gets a fresh folder, so files written by one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    TestHost host;

    @Before public void setUp() throws Exception {
        host = new TestHost(folder.getRoot());
        host.write("tree.dat", TREE);
        host.write("sub.dat", SUB);
        // Each icon gets the next colour: 0x102030 + 0x404040 = 0x506070 for folder.png, then
        // 0x90a0b0 for open.png, and so on.
        int color = 0x102030;
        for (String icon : new String[] { "folder.png", "open.png", "page.png", "pagesel.png" }) {
            // newFolder creates images/<icon> as an empty folder only to obtain the images folder;
            // icon() then deletes that folder and writes the PNG at the same path.
            icon(new File(folder.newFolder("images", icon).getParentFile(), icon), color += 0x404040);
        }
        host.params.put("treefile", "tree.dat");
    }

    @After public void tearDown() {
        TestHost.closeAll();
    }

    static void icon(File file, int rgb) throws Exception {
        file.delete();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        image.setRGB(4, 4, rgb);
        ImageIO.write(image, "png", file);
    }

    TreeBrowse start(int width, int height) throws Exception {
        TreeBrowse tb = host.start(new TreeBrowse(), width, height);
        // Waits for more than one row only when component 0 is the tree view itself; in framed
        // mode component 0 is the button and no rows show yet.
        TestHost.waitFor(tb::isReady);
        if (tb.getComponent(0) instanceof MyTreeView) {
            MyTreeView view = view(tb);
            TestHost.waitFor(() -> view.getRowCount() > 1);
        }
        return tb;
    }

    static MyTreeView view(TreeBrowse tb) {
        return (MyTreeView) tb.getComponent(0);
    }

    /** A click on the label of the node in that visible row, at that depth; rows are 16 high. */
    static void clickLabel(MyTreeView view, int row, int depth) throws Exception {
        // x = 16·depth + 30 lands on the label and y = 16·row + 8 is mid-row; row 2, depth 2 gives
        // (62, 40).
        TestHost.click(view, 16 * depth + 30, 16 * row + 8);
    }

    static void clickBox(MyTreeView view, int row, int depth) throws Exception {
        // 16·depth + 6 lands on the expander box instead of the label, so it toggles without
        // opening a document.
        TestHost.click(view, 16 * depth + 6, 16 * row + 8);
    }

    String last() {
        return host.documents.get(host.documents.size() - 1);
    }

    @Test public void treeInThePageReadsItsParameters() throws Exception {
        // The page sits one folder down, so base "../data/" resolves to data/ under the code base,
        // which is where t.dat and the x.htm url end up.
        host.page = "pages/index.htm";
        host.write("pages/index.htm", "");
        host.write("data/t.dat", "images,0,Root,index.htm,none,none,none,none,1,\u00d6ppet,x.htm,none,none,none,none,");
        host.params.put("base", "../data/");
        host.params.put("treefile", "t.dat");
        host.params.put("delimiters", ",");
        host.params.put("encoding", "UTF-8");
        host.params.put("bgcolor", "#102030");
        host.params.put("font", "Serif-bold-14");
        TreeBrowse tb = start(300, 300);
        MyTreeView view = view(tb);
        assertEquals(1, tb.getComponentCount());
        MyTreeNode child = view.getRoot().child;
        assertEquals("\u00d6ppet", child.getText());
        assertEquals(host.url("data/x.htm"), child.getUrl());
        assertEquals(new Color(0x102030), view.getBackground());
        assertEquals(14, view.getFont().getSize());
        assertTrue(view.getFont().isBold());

        BufferedImage shot = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        TestHost.onEdt(() -> {
            view.setSize(400, 400);
            view.paint(shot.getGraphics());
        });
        // At (390, 390), well below the rows, only the background shows, so the pixel must equal
        // the "#102030" colour.
        assertEquals(0x102030, shot.getRGB(390, 390) & 0xffffff);
    }

    @Test public void packedTreeAndIconsFromAJar() throws Exception {
        // The tree comes from tree.dat inside tree.zip, and its first line names icons.jar instead
        // of a folder, so the icons are read from the jar's entries.
        zip("tree.zip", "tree.dat", TREE.replace("images;", "icons.jar;").getBytes("UTF-8"));
        zip("icons.jar", "page.png", read("images/page.png"), "pagesel.png", read("images/pagesel.png"),
            "folder.png", read("images/folder.png"), "open.png", read("images/open.png"));
        host.params.put("treefile", "tree.zip");
        MyTreeView view = view(start(300, 300));
        MyTreeNode last = view.getRoot().child.sibling.sibling;
        assertEquals("Last", last.getText());
        assertNotNull(last.getIcon());
        Object plain = last.getIcon();
        // With every child collapsed, rows are Root 0, Chapter 1, Group 2, Last 3; selecting Last
        // switches it to its selected icon.
        clickLabel(view, 3, 1);
        assertNotSame(plain, last.getIcon());
        assertNotNull(last.getIcon());

        // An image folder that does not exist falls back to the default one.
        TestHost.closeAll();
        host.write("tree.dat", TREE.replace("images;", "nothere;"));
        host.params.put("treefile", "tree.dat");
        assertNotNull(view(start(300, 300)).getRoot().getIcon());
    }

    byte[] read(String name) throws Exception {
        return java.nio.file.Files.readAllBytes(new File(folder.getRoot(), name).toPath());
    }

    void zip(String name, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), name)))) {
            // entries alternate between a name and its bytes, so i steps by two.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    @Test public void subTreesLoadWhenOpened() throws Exception {
        // One and Three have no url, while Two has one; Three and Four point to sub-tree files
        // that do not exist.
        host.write("tree.dat", "images;0;Root;index.htm;none;none;none;none;"
            + "1;One;none;none;none;none;none;2;s;sub.dat;none;none;none;none;"
            + "1;Two;two.htm;none;none;none;none;2;s;sub.dat;none;none;none;none;"
            + "1;Three;none;none;none;none;none;2;s;gone.dat;none;none;none;none;"
            + "1;Four;none;none;none;none;none;2;s;gone.zip;none;none;none;none;");
        TreeBrowse tb = start(300, 300);
        MyTreeView view = view(tb);
        MyTreeNode one = view.getRoot().child, two = one.sibling, three = two.sibling;
        // Opening One replaces its placeholder with Sub A and Sub B, which moves Two from row 2 to
        // row 4.
        clickBox(view, 1, 1);
        assertTrue(one.isExpanded());
        assertEquals("Sub A", one.child.getText());
        assertEquals("Sub B", one.child.sibling.getText());
        clickLabel(view, 4, 1);
        TestHost.onEdt(tb::rightArrow);
        assertTrue(two.isExpanded());
        assertEquals("Sub A", two.child.getText());
        // After Two opens, Three is at row 7 and Four at row 8; a missing .dat or .zip leaves no
        // child, so the node can no longer expand.
        clickBox(view, 7, 1);
        assertNull(three.child);
        assertFalse(three.isExpandable());
        clickBox(view, 8, 1);
        assertNull(three.sibling.child);
    }

    @Test public void mouseOpensDocumentsAndToggles() throws Exception {
        host.params.put("syncselection", "true");
        MyTreeView view = view(start(300, 300));
        MyTreeNode chapter = view.getRoot().child;
        // Chapter has no target, so the default "_self" is used; the click selects Chapter and
        // marks it special.
        clickLabel(view, 1, 1);
        assertEquals(host.url("chapter.htm") + " _self", last());
        assertSame(chapter, view.getSelected());
        assertTrue(chapter.isSpecial());
        int shown = host.documents.size();
        clickBox(view, 1, 1);
        assertTrue(chapter.isExpanded());
        assertEquals(shown, host.documents.size());
        // Once Chapter is open, rows are Root, Chapter, Page A, Page B; row 2 at depth 2 is Page
        // A, which has the "left" target.
        clickLabel(view, 2, 2);
        assertEquals(host.url("a.htm") + " left", last());
        // Last shares the url a.htm with Page A, so opening Page A marks Last as well.
        assertTrue(chapter.sibling.sibling.isSpecial());
        // Moving over row 3 at depth 2, the Page B row, writes that node's label to the status
        // line.
        TestHost.dispatch(view, new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 16 * 2 + 30, 16 * 3 + 8, 0, false));
        assertTrue(host.statuses.contains("Page B"));
    }

    @Test public void keysMoveOpenAndClose() throws Exception {
        MyTreeView view = view(start(300, 300));
        MyTreeNode chapter = view.getRoot().child, group = chapter.sibling;
        // Down from the initially selected root moves to Chapter and opens its document.
        TestHost.key(view, KeyEvent.VK_DOWN);
        assertEquals(host.url("chapter.htm") + " _self", last());
        TestHost.key(view, KeyEvent.VK_RIGHT);
        assertTrue(chapter.isExpanded());
        TestHost.key(view, KeyEvent.VK_LEFT);
        assertFalse(chapter.isExpanded());
        // After Left closes Chapter, the next row down is Group; Right on it loads sub.dat.
        TestHost.key(view, KeyEvent.VK_DOWN);
        assertSame(group, view.getSelected());
        TestHost.key(view, KeyEvent.VK_RIGHT);
        assertEquals("Sub A", group.child.getText());
        TestHost.key(view, KeyEvent.VK_UP);
        assertEquals(host.url("chapter.htm") + " _self", last());
    }

    @Test public void scrollbarsMoveRowsByTheStep() throws Exception {
        // With a step of 2, a single unit increment scrolls two rows.
        host.params.put("vscrollstep", "2");
        MyTreeView view = view(start(60, 60));
        clickBox(view, 1, 1);
        Scrollbar v = null, h = null;
        // The view's only child components are the two scrollbars, so each one is cast directly.
        for (Component c : view.getComponents()) {
            if (((Scrollbar) c).getOrientation() == Scrollbar.VERTICAL) v = (Scrollbar) c; else h = (Scrollbar) c;
        }
        Scrollbar vertical = v, horizontal = h;
        TestHost.waitFor(() -> vertical.isVisible() && horizontal.isVisible());
        assertTrue(horizontal.getMaximum() > view.getWidth());
        vertical.setValue(0);
        TestHost.dispatch(vertical, new AdjustmentEvent(vertical, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
            AdjustmentEvent.UNIT_INCREMENT, 1));
        // After two rows have scrolled off, Page A (row 2 before the scroll) becomes row 0, so
        // clicking its label opens a.htm in "left".
        clickLabel(view, 0, 2);
        assertEquals(host.url("a.htm") + " left", last());
    }

    @Test public void framedModeOpensTheTreeInItsWindow() throws Exception {
        host.params.put("framed", "true");
        host.params.put("frametitle", "Site");
        host.params.put("framewidth", "200");
        host.params.put("frameheight", "300");
        TreeBrowse tb = start(100, 40);
        AppletPanel button = (AppletPanel) tb.getComponent(0);
        MyFrame frame = button.getFrame();
        // The frame exists from start but stays hidden until the button is clicked.
        assertFalse(frame.isVisible());
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        assertEquals("Site", frame.getTitle());
        assertEquals(200, frame.getWidth());
        // Four rows: Root open, with Chapter, Group and Last collapsed.
        TestHost.waitFor(() -> frame.getTreeView().getRowCount() == 4);
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        TestHost.dispatch(frame, new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        // Closing the window disposes it; the next click shows the same frame object again instead
        // of creating a new one.
        assertFalse(frame.isDisplayable());
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        assertSame(frame, button.getFrame());
    }

    @Test public void startDocumentsAreShownInTheTargetFrame() throws Exception {
        host.params.put("startdocument", "first.htm");
        // Backslashes become slashes and "sub/.." folds away, leaving second.htm, which is shown
        // after the start document.
        host.params.put("selecteddocument", "sub\\..\\second.htm");
        host.params.put("target", "main");
        start(300, 300);
        TestHost.waitFor(() -> host.documents.size() == 2);
        assertEquals(host.url("first.htm") + " main", host.documents.get(0));
        assertEquals(host.url("second.htm") + " main", host.documents.get(1));

        TestHost.closeAll();
        host.documents.clear();
        host.params.remove("target");
        start(300, 300);
        TestHost.waitFor(() -> host.documents.size() == 2);
        // Without a "target" parameter, start documents are shown with no target at all, recorded
        // as " null", unlike clicks, which default to "_self".
        assertEquals(host.url("first.htm") + " null", host.documents.get(0));
    }

    @Test public void resolveUrlKeepsPrefixesAndFoldsParents() throws Exception {
        TreeBrowse tb = start(300, 300);
        // URLs with these prefixes, and the word "none", come back unchanged.
        for (String kept : new String[] { "http://host/a.htm", "https://host/a.htm", "mailto:a@b", "about:blank", "none" }) {
            assertEquals(kept, tb.resolveUrl(kept));
        }
        // A leading '/' resolves to the root of the file system, not to the code base.
        assertEquals("file:///top.htm", tb.resolveUrl("/top.htm"));
        assertEquals(host.url("b.htm"), tb.resolveUrl("a/../b.htm"));

        TestHost.closeAll();
        host.params.put("base", "file:/");
        host.params.put("treefile", host.url("tree.dat").substring("file:/".length()));
        tb = start(300, 300);
        assertEquals("file://server\\doc.htm", tb.resolveUrl("\\\\server\\doc.htm"));
    }

    @Test public void pageCallsAnswerInThePageAndFramed() throws Exception {
        TreeBrowse tb = start(300, 300);
        TreeBrowse page = tb;
        // Runs the same checks on the event thread, first against the tree in the page and then
        // against the tree in the framed window.
        TestHost.onEdt(() -> pageCalls(page, view(page)));

        TestHost.closeAll();
        host.params.put("framed", "true");
        tb = start(100, 40);
        AppletPanel button = (AppletPanel) tb.getComponent(0);
        TestHost.click(button, 5, 5);
        MyTreeView view = button.getFrame().getTreeView();
        TestHost.waitFor(() -> view.getRowCount() == 4);
        TreeBrowse framed = tb;
        TestHost.onEdt(() -> pageCalls(framed, view));
    }

    void pageCalls(TreeBrowse tb, MyTreeView view) throws Exception {
        // Replacing "file:" with "file|" and adding "#top" still finds Page A; the second url uses
        // backslashes and %20 and still finds Page B.
        String a = "file|//" + host.url("a.htm").substring(5) + "#top";
        String b = host.url("sub").replace('/', '\\') + "\\my%20page.htm";
        assertEquals(host.url("chapter.htm"), tb.getParentUrl(a));
        assertEquals(host.url("a.htm"), tb.getChildUrl(host.url("chapter.htm")));
        assertEquals(host.url("sub/my page.htm"), tb.getNextUrl(a));
        assertEquals(host.url("a.htm"), tb.getPreviousUrl(b));
        // Page A is Chapter's first child, so there is nothing before it; lookups by a.htm find
        // Page A before Last because search runs in screen order.
        assertNull(tb.getPreviousUrl(a));
        assertEquals("Chapter", tb.getParentLabel(b));
        assertEquals("Page A", tb.getChildLabel(host.url("chapter.htm")));
        assertEquals("Page B", tb.getNextLabel(a));
        assertEquals("Page A", tb.getPreviousLabel(b));
        assertNull(tb.getPreviousLabel(a));
        // The labels along the path from the root are joined with " : ".
        assertEquals("Root : Chapter : Page B", tb.getCurrentSpecLabel(b));
        assertEquals("left", tb.getFrame(a));
        MyTreeNode chapter = view.getRoot().child, pageB = chapter.child.sibling;
        // Selecting a node opens its ancestors so that it becomes a visible row.
        tb.selectNode(b);
        assertTrue(chapter.isExpanded());
        assertSame(pageB, view.getSelected());
        tb.setVisitedUrl(b);
        assertTrue(pageB.isSpecial());
        assertEquals(host.url("a.htm"), tb.upArrow());
        assertEquals(host.url("sub/my page.htm"), tb.downArrow());
        tb.selectNode(host.url("chapter.htm"));
        tb.leftArrow();
        assertFalse(chapter.isExpanded());
        tb.rightArrow();
        assertTrue(chapter.isExpanded());
    }

    @Test public void selectNodeCollapsesOthersPastTheNodeLimit() throws Exception {
        // With Group also open, the rows would be Root, Chapter, Page A, Page B, Group, Sub A, Sub
        // B, Last, eight in all, which is more than 5.
        host.params.put("nodelimit", "5");
        TreeBrowse tb = start(300, 300);
        MyTreeView view = view(tb);
        MyTreeNode chapter = view.getRoot().child, group = chapter.sibling;
        clickBox(view, 2, 1);
        assertTrue(group.isExpanded());
        TestHost.onEdt(() -> tb.selectNode(host.url("sub/my page.htm")));
        assertTrue(chapter.isExpanded());
        assertFalse(group.isExpanded());
        assertSame(chapter.child.sibling, view.getSelected());
    }

    @Test public void reloadAppendsAnotherTreeAndLoadsEverySubTree() throws Exception {
        host.write("other.dat", "images;0;Other;other.htm;none;none;none;none;1;s;sub.dat;none;none;none;none;");
        MyTreeView view = view(start(300, 300));
        // The third argument loads every pending sub-tree, including the one under Group, which is
        // why firstPending then finds nothing.
        view.reload(host.getCodeBase().toString(), "other.dat", true);
        MyTreeNode root = view.getRoot();
        assertEquals("Other", root.sibling.getText());
        assertNull(root.firstPending());
        assertEquals("Sub A", root.sibling.child.getText());
        assertEquals("Chapter", view.getText(host.url("chapter.htm")));
        // getUrl matches the label without regard to case, so "page a" finds Page A.
        assertEquals(host.url("a.htm"), view.getUrl("page a"));
        assertEquals("Root", view.getSelectedText());
        assertTrue(view.existsName("Other"));
        MyTreeNode extra = new MyTreeNode(1, "Extra", null, null, "none", "none", "none");
        view.attach(extra, root, MyTreeView.ADD_CHILD);
        assertTrue(view.exists(extra));
        assertSame(root, extra.parent);
    }

    @Test public void treeFileRules() throws Exception {
        MyTreeView view = view(start(300, 300));
        MyTreeNode root = view.getRoot(), chapter = root.child;
        // levels 0,1,2,2,1,2,1
        assertEquals("Page A", chapter.child.getText());
        assertEquals("Page B", chapter.child.sibling.getText());
        assertSame(chapter, chapter.child.sibling.parent);
        assertEquals("Group", chapter.sibling.getText());
        assertEquals("Last", chapter.sibling.sibling.getText());
        assertSame(root, chapter.sibling.sibling.parent);

        TestHost.closeAll();
        // A newline inside a label is dropped, "c|" becomes "c:", the file:/ UNC form is folded,
        // and the record with level "x" ends parsing before "After".
        host.write("tree.dat", "images;0;Root;r.htm;none;none;none;none;\n"
            + "1;Long\nLabel;c|/x.htm;none;none;none;none;\n"
            + "1;Unc;file:/\\\\srv\\x.htm;none;none;none;none;\n"
            + "x;Bad;b.htm;none;none;none;none;1;After;a.htm;none;none;none;none;");
        root = view(start(300, 300)).getRoot();
        assertEquals("LongLabel", root.child.getText());
        assertEquals(host.url("c:/x.htm"), root.child.getUrl());
        assertEquals("file://srv\\x.htm", root.child.sibling.getUrl());
        assertNull(root.child.sibling.sibling);

        TestHost.closeAll();
        // The last record has only four fields, so it is dropped and A stays the only child.
        host.write("tree.dat", "images;0;Root;r.htm;none;none;none;none;1;A;a.htm;none;none;none;none;1;Short;s.htm;none;");
        root = view(start(300, 300)).getRoot();
        assertEquals("A", root.child.getText());
        assertNull(root.child.sibling);

        TestHost.closeAll();
        // A record at a lower level than the first one is attached as the root's sibling.
        host.write("tree.dat", "images;1;Root;r.htm;none;none;none;none;0;Out;o.htm;none;none;none;none;");
        root = view(start(300, 300)).getRoot();
        assertEquals("Out", root.sibling.getText());

        TestHost.closeAll();
        host.params.put("treefile", "missing.dat");
        // host.start is called directly because start() would wait for rows that never appear when
        // the tree file is missing.
        TreeBrowse tb = host.start(new TreeBrowse(), 300, 300);
        TestHost.waitFor(tb::isReady);
        assertNull(view(tb).getRoot());
    }
}
