/*
 * Stands in for the browser in applet tests. start() makes this object the applet's stub, places
 * the applet in a visible frame on the event thread, and then calls init() and start(). The event
 * helpers pass synthetic mouse and key events to the event thread and block until they are
 * handled. waitFor polls a condition for work that completes later. Parameters come from a plain
 * map, and each showDocument and showStatus is appended to a list that tests read back.
 */
package rentavia;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The browser's part for the tests: parameters, a document and code base in a folder of the test's
 * own, and a record of showDocument (as "url target") and showStatus.
 */
public class TestHost implements AppletStub, AppletContext {
    /**
     * Missing keys give null from getParameter, as a browser does for a parameter the page omits.
     */
    public final Map<String, String> params = new HashMap<>();
    /**
     * Vector is synchronized, so the applet can append from its own threads while a test reads.
     */
    public final List<String> documents = new Vector<>();
    public final List<String> statuses = new Vector<>();
    public final File dir;
    /**
     * A path relative to dir; getDocumentBase appends it, so a value such as "pages/index.htm"
     * moves the document base one folder down.
     */
    public String page = "index.htm";

    public TestHost(File dir) {
        this.dir = dir;
    }

    public String url(String name) throws Exception {
        // For a directory, toURI ends with '/', so url("a.htm") gives the file URL of a.htm inside
        // dir.
        return dir.toURI().toURL() + name;
    }

    public File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        // Creates parent folders first, so a nested name like "data/t.dat" can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Shows the applet in a window of its own, then calls init() and start() as a browser does. */
    public <A extends Applet> A start(A applet, int width, int height) throws Exception {
        // The stub must be set before init(), because init reads its parameters and bases through
        // it.
        applet.setStub(this);
        // invokeAndWait ensures the applet's frame is built and showing before init runs.
        EventQueue.invokeAndWait(() -> {
            Frame page = new Frame("page");
            page.add(applet);
            page.setSize(width, height);
            page.setVisible(true);
        });
        // init and start run on the test thread, not on the event thread.
        applet.init();
        applet.start();
        return applet;
    }

    public static void closeAll() {
        // Disposes every window in the process, including frames the applet opened, so the next
        // start begins clean.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times with 50 ms pauses, about ten seconds in all, then checks once more
        // so a timeout fails with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void click(Component c, int x, int y) throws Exception {
        // A press then a release at the same point, with click count 1 and no modifiers; no
        // MOUSE_CLICKED event is sent.
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
        dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
    }

    public static void key(Component c, int code) throws Exception {
        // Sends only KEY_PRESSED; no typed or released event follows.
        dispatch(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, which also paints, so that the two never overlap. */
    public static void onEdt(Step step) throws Exception {
        // A lambda passed to invokeAndWait cannot throw checked exceptions, so the failure is
        // stored here and rethrown on the calling thread, with Errors such as assertion failures
        // kept as Errors.
        Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait(() -> {
            try { step.run(); } catch (Throwable t) { failure[0] = t; }
        });
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw (Exception) failure[0];
    }

    public static void dispatch(Component c, java.awt.AWTEvent event) throws Exception {
        // Dispatches on the event thread and returns only after the component has handled the
        // event.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(event));
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() {
        try { return new URL(url(page)); } catch (Exception e) { throw new RuntimeException(e); }
    }
    public URL getCodeBase() {
        try { return dir.toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * With no target, the entry ends in " null", which tests compare against.
     */
    public void showDocument(URL url) { documents.add(url + " null"); }
    public void showDocument(URL url, String target) { documents.add(url + " " + target); }
    public void showStatus(String status) { statuses.add(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
