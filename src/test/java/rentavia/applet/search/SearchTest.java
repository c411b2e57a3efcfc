/*
 * Tests for the search applet, run through TestHost. setUp writes four HTML pages into a temporary
 * folder, indexes them into site.ws by calling WsIndexer.main, and sets the applet parameters.
 * Each test starts a Search applet and waits until its SearchPanel has either reported an error or
 * built its result list. It then drives the panel with key, item, action and window events
 * dispatched through TestHost. Outcomes are read from the panel's fields and from host.documents,
 * where each shown document is recorded as its url, a space and its target.
 */
package rentavia.applet.search;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentavia.Search;
import rentavia.TestHost;

import static org.junit.Assert.*;

public class SearchTest {
    /**
     * Each test gets a fresh root folder, which holds the pages, the databases and the host's
     * files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    TestHost host;

    @Before public void setUp() throws Exception {
        host = new TestHost(folder.getRoot());
        host.page = "pages/index.htm";
        // Home names cars and bikes only as list items, and car only in its body, so queryRules
        // can single it out by section flags.
        page("index.htm", "Home", "<h1>Welcome</h1><ul><li>cars<li>bikes</ul><p>Rent a car today.</p>");
        page("cars.htm", "Cars", "<h1>Cars for rent</h1><ul><li>van</li></ul><p>car car car insurance</p>");
        page("bikes.htm", "Bikes", "<h2>Bikes</h2><p>bike helmet</p>");
        page("booking.htm", "Booking", "<p>Book a car or a bike.</p>");
        // The pages are indexed in this order, so entries 0 to 3 are Home, Cars, Bikes and
        // Booking.
        index("site.ws", "index.htm", "cars.htm", "bikes.htm", "booking.htm");
        host.params.put("database", "site");
        host.params.put("path", "../");
        host.params.put("target", "docs");
        host.params.put("helptarget", "helpwin");
    }

    @After public void tearDown() {
        TestHost.closeAll();
    }

    void page(String name, String title, String body) throws Exception {
        host.write("pages/" + name, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    /** Builds a database with the indexing tool's stand-in, as the README's command does. */
    void index(String out, String... pages) throws Exception {
        // The first argument is the database to write and the rest are the page files; WsIndexer
        // stores each url relative to the database's folder, e.g. pages/cars.htm.
        String[] args = new String[pages.length + 1];
        args[0] = new File(folder.getRoot(), out).getPath();
        for (int i = 0; i < pages.length; i++) {
            args[i + 1] = new File(folder.getRoot(), "pages/" + pages[i]).getPath();
        }
        // WsIndexer is in the default package, so it can't be imported and is reached by
        // reflection; the (Object) cast passes the array as main's single argument instead of
        // spreading it as varargs.
        Class.forName("WsIndexer").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    SearchPanel startInPage() throws Exception {
        Search search = host.start(new Search(), 600, 400);
        SearchPanel panel = (SearchPanel) search.getComponent(0);
        // Waiting for either outcome lets the error tests share this start with the others.
        TestHost.waitFor(() -> panel.errorText != null || built(panel));
        return panel;
    }

    /** run() has built the panel and enabled the Search button. */
    static boolean built(SearchPanel panel) {
        // A built panel holds exactly one list item with the Search button enabled; anything else
        // keeps waitFor polling.
        return panel.resultList != null && panel.resultList.getItemCount() == 1 && panel.searchButton.isEnabled();
    }

    static void search(SearchPanel panel, String query) throws Exception {
        panel.queryField.setText(query);
        // A typed newline in the query field starts the search, the same as pressing the button.
        TestHost.dispatch(panel.queryField, new KeyEvent(panel.queryField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
    }

    static void choose(SearchPanel panel, int index) throws Exception {
        panel.resultList.select(index);
        // AWT's List.select fires no ItemEvent, so the event is dispatched by hand to reach the
        // panel's listener.
        TestHost.dispatch(panel.resultList, new ItemEvent(panel.resultList, ItemEvent.ITEM_STATE_CHANGED, index, ItemEvent.SELECTED));
    }

    static void press(java.awt.Button button) throws Exception {
        TestHost.dispatch(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    /** Whether the panel paints any pixel of that colour. */
    static boolean paints(SearchPanel panel, int rgb) {
        BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        panel.paint(image.getGraphics());
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 100; y++) {
                // The mask drops the alpha byte, so only the RGB value is compared, within the 400
                // by 100 area painted.
                if ((image.getRGB(x, y) & 0xffffff) == rgb) return true;
            }
        }
        return false;
    }

    String last() {
        return host.documents.get(host.documents.size() - 1);
    }

    @Test public void searchInThePageListsAndOpensResults() throws Exception {
        host.params.put("search", "Find");
        host.params.put("searchfont", "Serif-plain-16");
        SearchPanel panel = startInPage();
        assertEquals(100, panel.engine.getProgress());
        assertEquals("Find", panel.searchButton.getLabel());
        assertEquals(16, panel.getFont().getSize());
        assertNotNull(panel.listsBox.getParent());
        search(panel, "car");
        assertEquals("Cars", panel.resultList.getItem(0));
        // Bikes lacks the word car; Cars ranks first because its body holds car three times.
        assertEquals(3, panel.resultList.getItemCount());
        choose(panel, 0);
        assertEquals(host.url("pages/cars.htm") + " docs", last());
        int shown = host.documents.size();
        // Home is the page the applet sits on, so choosing it adds no document.
        choose(panel, Arrays.asList(panel.resultList.getItems()).indexOf("Home"));
        assertEquals(shown, host.documents.size());
        press(panel.helpButton);
        assertEquals(host.url("help.htm") + " helpwin", last());
        panel.queryField.setText("zebra");
        press(panel.searchButton);
        assertEquals("No matching documents found", panel.resultList.getItem(0));
        assertFalse(panel.resultList.isEnabled());
        java.awt.TextField field = panel.queryField;
        // Reloading must keep the existing query field rather than build a new one.
        panel.load();
        assertSame(field, panel.queryField);
    }

    @Test public void sectionBoxesFollowTheDatabase() throws Exception {
        page("plain.htm", "Plain", "<h1>Plain</h1><p>nothing listed</p>");
        index("plain.ws", "plain.htm");
        host.params.put("database", "plain");
        SearchPanel panel = startInPage();
        assertNotNull(panel.titlesBox.getParent());
        assertNotNull(panel.headingsBox.getParent());
        // plain.htm has no list items, so the database reports an empty lists section and its box
        // is left out of the panel.
        assertNull(panel.listsBox.getParent());
        assertNotNull(panel.bodyBox.getParent());
        panel.titlesBox.setState(false);
        panel.headingsBox.setState(false);
        panel.listsBox.setState(false);
        panel.bodyBox.setState(false);
        // With every section box off, even a word in the title finds nothing.
        search(panel, "plain");
        assertEquals("No matching documents found", panel.resultList.getItem(0));
    }

    List<String> names(Engine11 engine, String query, int flags) {
        Results r = engine.search(null, query, flags);
        // When count is 0, names is not read.
        return r.count == 0 ? Arrays.asList() : Arrays.asList(r.names);
    }

    @Test public void queryRules() throws Exception {
        Engine11 engine = startInPage().engine;
        // 15 is all four section bits, 1|2|4|8: title, headings, lists and body.
        assertEquals(Arrays.asList("Cars", "Home", "Booking"), names(engine, "car", 15));
        assertEquals(Arrays.asList("Bikes", "Home", "Booking"), names(engine, "bike*", 15));
        // The wildcard alone matches all four pages.
        assertEquals(4, names(engine, "*", 15).size());
        for (String and : new String[] { "car and bike", "car + bike", "car & bike", "CAR AND BIKE" }) {
            assertEquals(and, Arrays.asList("Booking"), names(engine, and, 15));
        }
        for (String or : new String[] { "car or helmet", "car | helmet", "car - helmet", "car helmet" }) {
            // car matches three pages and helmet adds Bikes, giving 4.
            assertEquals(or, 4, names(engine, or, 15).size());
        }
        for (String not : new String[] { "car and not booking", "car & !booking" }) {
            assertEquals(not, Arrays.asList("Home", "Cars"), names(engine, not, 15));
        }
        // Flag 1 searches titles only, and only Cars has cars in its title; flag 4 searches list
        // items, where only Home has cars.
        assertEquals(Arrays.asList("Cars"), names(engine, "cars", 1));
        assertEquals(Arrays.asList("Home"), names(engine, "cars", 4));
        // rent is in Cars' h1 heading (flag 2) and in Home's body (flag 8).
        assertEquals(Arrays.asList("Cars"), names(engine, "rent", 2));
        assertEquals(Arrays.asList("Home"), names(engine, "rent", 8));
        // Operators alone leave no terms, so nothing matches.
        assertEquals(Arrays.asList(), names(engine, "and or not", 15));
        assertEquals(Arrays.asList(), names(engine, "+ !", 15));
    }

    @Test public void popupOpensTheSearchInItsWindow() throws Exception {
        host.params.put("mode", "popup");
        host.params.put("frametitle", "Find");
        host.params.put("framewidth", "500");
        Search search = host.start(new Search(), 100, 40);
        SearchAppletPanel button = (SearchAppletPanel) search.getComponent(0);
        SearchFrame frame = null;
        for (Window window : Window.getWindows()) {
            if (window instanceof SearchFrame) frame = (SearchFrame) window;
        }
        SearchPanel panel = frame.panel;
        assertFalse(frame.isVisible());
        // The panel paints in black even before its frame is first shown.
        assertTrue(paints(panel, 0x000000));
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        assertEquals("Find", frame.getTitle());
        assertEquals(500, frame.getWidth());
        TestHost.waitFor(() -> built(panel));
        Engine11 engine = panel.engine;
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        // A second click only shows the frame again; the engine is kept, not reloaded.
        assertSame(engine, panel.engine);

        // Closing the window disposes the frame, yet the next click makes it usable again with the
        // same panel.
        TestHost.dispatch(frame, new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        assertFalse(frame.isDisplayable());
        TestHost.click(button, 5, 5);
        assertTrue(frame.isVisible());
        search(panel, "helmet");
        assertEquals("Bikes", panel.resultList.getItem(0));
    }

    @Test public void loadErrorsArePaintedInRed() throws Exception {
        host.write("broken.ws", "not a database");
        String[][] cases = { { null, "Missing database parameter" }, { "gone", "Couldn't read database URL: " },
            { "broken", "Corrupted database: " } };
        for (String[] c : cases) {
            // Windows from the previous case are closed first, so startInPage finds a new panel.
            TestHost.closeAll();
            host.params.put("database", c[0]);
            SearchPanel panel = startInPage();
            // A negative state marks a failed load; the panel then holds no components and paints
            // the message in red.
            assertTrue(panel.state < 0);
            assertTrue(panel.errorText, panel.errorText.startsWith(c[1]));
            assertEquals(0, panel.getComponentCount());
            assertTrue(paints(panel, 0xff0000));
        }
    }
}
