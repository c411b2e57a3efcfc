/*
 * Provides an applet search panel that loads a search database in the background, then lets the
 * user query it and open matching documents. The host applet calls initialize() to read the font
 * and label texts from applet parameters, then load(), which creates an Engine11 and a polling
 * thread that runs run(). While state is 0 the panel paints the loading progress. Once the engine
 * reports a positive status, run() builds the AWT controls with this panel as their listener, and
 * search() and openResult() then work from the checkboxes, the query field and the shared Results.
 * A negative state paints errorText in red instead.
 */
package rentavia.applet.search;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import rentavia.definitions.Def;
import rentavia.io.IO;

public class SearchPanel extends Panel implements Runnable, KeyListener, ActionListener, ItemListener {      
    Applet applet;
    static final int QUERY_LABEL = 0;
    static final int RESULTS_LABEL = 1;        
    static final int SEARCH_LABEL = 2;        
    static final int EMPTY_LABEL = 3;        
    static final int SELECT_LABEL  = 4;        
    static final int TITLE_LABEL = 5;
    static final int HEADINGS_LABEL = 6;   
    static final int LISTS_LABEL = 7;        
    static final int BODY_LABEL = 8;        
    /**
     * LABEL_COUNT is one more than the highest label index, 14, so labels has a slot for every
     * index constant here.
     */
    static final int LABEL_COUNT = 15;
    static final int HELP_LABEL = 9;        
    static final int LOADING1_LABEL = 10;        
    static final int LOADING2_LABEL = 11;        
    static final int FAILED_LABEL = 12;        
    static final int INVALID_DOC_URL_LABEL = 13;        
    static final int INVALID_HELP_URL_LABEL = 14;        
    Font font;   
    /**
     * Holds the page hosting the applet, as the engine maps it; openResult skips any result equal
     * to it.
     */
    URL currentUrl;
    String[] labels; 
    Engine11 engine;    
    /**
     * Holds the last search result: names[i] is shown in list row i, and indexes[i] is passed to
     * engine.getUrl when that row is opened.
     */
    Results results;    
    TextField queryField;
    Button searchButton;
    Checkbox titlesBox;
    Checkbox headingsBox;
    Checkbox listsBox;
    Checkbox bodyBox;
    List resultList;
    Button helpButton;
    Thread thread;        
    /**
     thread state:
        negative: error 
        0: loading database 
        positive: ready to search
    */
    int state;
    /**
     * Holds the last loading figure read from the engine, painted between the two loading labels;
     * with the default labels, 42 gives "Loading database 42%...".
     */
    int progress;
    /**
     * Painted in red while state is negative; when it is null the error branch of paint is
     * skipped.
     */
    String errorText;
    
    public SearchPanel(Applet applet) {     
        this.applet = applet;
    }

    /**
     * Keeps a 4 pixel margin on every side inside the panel.
     */
    public Insets getInsets() {      
        return new Insets(4, 4, 4, 4);      
    }
    
    /**
     * Skips the default clear, since paint fills the whole area with the background itself.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    public void paint(Graphics g) {
        Dimension size = getSize();        
        g.setColor(getBackground());    
        g.fillRect(0, 0, size.width, size.height);
        // Once ready, draws a two-pixel frame: light gray, then white, on the right and bottom
        // edges, and black on the top and left. For a 100x50 panel the gray lines sit at x 98 and
        // y 48, the white ones at 99 and 49, and the black ones along rows 0 and 1 and columns 0
        // and 1.
        if(state > 0) {
            // border
            g.setColor(Color.lightGray);
            int x = size.width - 2;
            int y = size.height - 2 ;
            g.drawLine(x, 0, x, y);
            g.drawLine(0, y, x, y);
            g.setColor(Color.white);
            x++;
            y++;
            g.drawLine(x, 0, x, y);
            g.drawLine(0, y, x, y);
            g.setColor(Color.black);
            x--;
            g.drawLine(0, 0, x, 0);
            x--;
            g.drawLine(1, 1, x, 1);
            y--;
            g.drawLine(0, 0, 0, y);
            y--;
            g.drawLine(1, 1, 1, y);
        }
        else if(state < 0 && errorText != null) {
            g.setColor(Color.red);
            g.drawString(errorText, 10, 25);
        }    
        else {
            g.setColor(Color.black);
            // Reads labels, so initialize() must have run before the first paint while state is 0.
            g.drawString(labels[LOADING1_LABEL] + progress + labels[LOADING2_LABEL], 10, 25); 
        }                        
    }     
    
    /**
     * Resets state to loading and sets an empty Results, which search() later hands to the engine.
     * It also picks a font and fills every label slot from an applet parameter or its default
     * text.
     */
    public void initialize() {
        progress = 0;
        state = 0;
        results = new Results();
        results.set("", 0, null, null);        
        String[] fontNames = getToolkit().getFontList();                        
        String fontName = "Dialog";                
        // Takes the first installed font whose name starts with "Helvetic", keeping "Dialog" when
        // none does; either is used plain at size 14.
        for(int i = 0; i < fontNames.length; i++) {
            if(fontNames[i].startsWith("Helvetic")) {
                fontName = fontNames[i];
                break;
            }
        }
        font = new Font(fontName, Font.PLAIN, 14);
        String fontSpec = applet.getParameter("searchfont");
        // A searchfont parameter, when present, replaces the font chosen above.
        if(fontSpec != null) {
            font = IO.F(fontSpec);         
        }             
        setFont(font);
        // set labels
        labels = new String[LABEL_COUNT];
        String label = applet.getParameter("query");
        if(label == null) label = "Enter query:";
        labels[QUERY_LABEL] = label;
        label = applet.getParameter("results");
        if(label == null) label = "Results (double click to read):";
        labels[RESULTS_LABEL] = label;
        label = applet.getParameter("search");
        if(label == null) label = "Search";
        labels[SEARCH_LABEL] = label;
        label = applet.getParameter("empty");
        if(label == null) label = "No matching documents found";
        labels[EMPTY_LABEL] = label;        
        label = applet.getParameter("select");
        if(label == null) label = "Search by:";
        labels[SELECT_LABEL] = label;
        label = applet.getParameter("title");
        if(label == null) label = "titles";
        labels[TITLE_LABEL] = label;        
        label = applet.getParameter("headings");
        if(label == null) label = "headings";
        labels[HEADINGS_LABEL] = label;              
        label = applet.getParameter("lists");
        if(label == null) label = "lists";
        labels[LISTS_LABEL] = label;              
        label = applet.getParameter("body");
        if(label == null) label = "body";
        labels[BODY_LABEL] = label;
        label = applet.getParameter("help");
        if(label == null) label = "Help";
        labels[HELP_LABEL] = label;
        label = applet.getParameter("loading1");
        if(label == null) label = "Loading database ";
        labels[LOADING1_LABEL] = label;
        label = applet.getParameter("loading2");
        if(label == null) label = "%...";
        labels[LOADING2_LABEL] = label;
        label = applet.getParameter("failedloading");
        if(label == null) label = "Failed to load database, thread interrupted";
        labels[FAILED_LABEL] = label;  
        label = applet.getParameter("invaliddocumenturl");
        if(label == null) label = "Couldn't build the document URL";
        labels[INVALID_DOC_URL_LABEL] = label;          
        label = applet.getParameter("invalidhelpurl");
        if(label == null) label = "Invalid help url!";
        labels[INVALID_HELP_URL_LABEL] = label;          
    }    
    
    /**
     * Creates a fresh engine only on the first call or after an error; a call while loading or
     * ready leaves the engine alone. removeAll() drops the old controls so that run() builds them
     * again for the new engine.
     */
    public void load() {
        if(engine == null || state < 0) {        
            stopLoader();     
            removeAll();    
            progress = 0;
            errorText = null;
            engine = new Engine11(
                applet,
                applet.getParameter("path"), 
                applet.getParameter("database")
            );
            // The status is stored in state at once, so an engine that fails straight away is
            // painted as an error and is never started.
            if((state = engine.getStatus()) == 0) {
                engine.start();
            }
            repaint();
        }        
        // Starts the polling thread only when none exists; after an error stopLoader() has cleared
        // it, so a new thread follows the new engine.
        if(thread == null) {
            thread = new Thread(this, "Search");
            thread.start();
        }
    }
    
    /**
     * Stops the polling thread and clears the field so that load() can start another.
     */
    public void stopLoader() {
        if(thread != null) {        
            thread.stop();
            thread = null;                    
        }
    }
    
    /**
     * Polls the engine every 500 ms while its status is 0, repainting only when the progress
     * figure changes.
     */
    public void run() {
        try {
            while((state = engine.getStatus()) == 0) {
                int oldProgress = progress;
                progress = engine.getProgress();
                if(oldProgress != progress) repaint();
                Thread.sleep(500);
            }        
        }
        catch (InterruptedException exc) {                     
            state = -1;
            errorText = labels[FAILED_LABEL];
            repaint();
            return;
        }        
        if(state > 0) {
            try {
                // Maps the hosting page's own URL through the engine so that openResult can ignore
                // a hit pointing back at this page.
                currentUrl = engine.getUrl(applet.getDocumentBase().toString());
            }
            catch(MalformedURLException exc) {
                state = -1;
                errorText = labels[INVALID_DOC_URL_LABEL];
                System.out.println(errorText);
                repaint();
                return;
            }
            // Controls are built only when the panel is empty, which is the first ready state
            // after load() has called removeAll(), so listeners are added once per build. The list
            // starts disabled and shows the empty label, so a click on it opens nothing.
            if(getComponentCount() <= 0) {
                buildUi();
                helpButton.addActionListener(this);
                searchButton.addActionListener(this);
                resultList.addItemListener(this);
                queryField.addKeyListener(this);
                resultList.removeAll();                
                resultList.addItem(labels[EMPTY_LABEL]);
                searchButton.setEnabled(true);
                resultList.setEnabled(false);
                validate();
            }
            repaint();
        }
        else {
            // The engine's own message is shown when it ends with a negative status.
            errorText = engine.getErrorMessage();
            repaint();        
        }
        // After loading, the thread idles at low priority until stopLoader() or an interrupt ends
        // it, so load() keeps seeing a non-null thread and does not start another.
        thread.setPriority(Thread.MIN_PRIORITY);
        try {
            while(true) {
                // keep the thread alive until it is interrupted
                Thread.sleep(100);
            }        
        }
        catch (InterruptedException exc) { return; }
    }    
    
    /**
     * Maps a list row to a document URL through results.indexes and shows it in the applet
     * context, in the frame named by the target parameter when one is given. Out-of-range rows and
     * an engine that is not ready return at once; a bad URL is only printed to the console.
     */
    protected synchronized void openResult(int index) {           
        if(results == null || index < 0 || index >= results.count) return;
        if(engine == null || engine.getStatus() <= 0) return;        
        URL url = null;
        try {
            url = engine.getUrl(results.indexes[index]);
        }
        catch (MalformedURLException exc) {
            System.out.println(exc.getMessage());                    
            return;
        }
        if(url.equals(currentUrl)) return;
        String urlString = url.toString();
        // A URL that starts with Def.ü followed by two backslashes has those two characters
        // replaced by one slash before it is shown.
        if(urlString.startsWith(Def.ü) && urlString.charAt(Def.ü.length()) == '\\' && urlString.charAt(Def.ü.length() + 1) == '\\') {
            try {
                url = new URL(Def.ü + "/" + urlString.substring(Def.ü.length() + 2));
            }
            catch (MalformedURLException exc) {
                System.out.println(exc.getMessage());
                return;
            }            
        } 
        applet.showStatus(url.toString());
        String target = applet.getParameter("target");
        if(target == null) applet.getAppletContext().showDocument(url);
        else applet.getAppletContext().showDocument(url, target);        
    }
    
    /**
     * Builds a bitmask of the checked sections, with titles as 1, headings as 2, lists as 4 and
     * body as 8, so titles plus body gives 9. Boxes for absent sections are never added to the
     * panel but start checked, so their bits stay set. With no box checked, the query is kept with
     * a count of zero and the engine is not called.
     */
    protected synchronized void search() {
        if(engine == null || engine.getStatus() <= 0) return;
        // Both controls are disabled during the search, and the button is enabled again at the
        // end. The list is enabled only when there are hits, which keeps itemStateChanged from
        // opening the placeholder row.
        searchButton.setEnabled(false);
        resultList.setEnabled(false);
        int criteria = 0;
        if(titlesBox.getState()) criteria |= 1;
        if(headingsBox.getState()) criteria |= 2;
        if(listsBox.getState()) criteria |= 4;
        if(bodyBox.getState()) criteria |= 8;
        String query = queryField.getText();
        if(criteria != 0) results = engine.search(results, query, criteria);
        else results.set(query, 0, null, null);
        resultList.removeAll();
        if(results.count > 0) {
            int count = results.count;
            for(int i = 0; i < count; i++) resultList.addItem(results.names[i]);
            resultList.setEnabled(true);
        }
        else resultList.addItem(labels[EMPTY_LABEL]);        
        searchButton.setEnabled(true);
    }    
    
    /**
     * Enter in the query field runs the same search as the button.
     */
    public void keyTyped(KeyEvent event) {
        if(event.getKeyChar() == '\n') search();
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }
    
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();      
        if(source == searchButton) search();
        else if(source == helpButton) {
            // The help page, help.htm unless the helppage parameter names another, is resolved
            // against the code base after the same backslash rewrite used in openResult. It is
            // shown in the helptarget frame when that parameter is given; any failure only prints
            // the invalid-help label.
            String file = applet.getParameter("helppage");
            if(file == null) file = "help.htm";
            try {
                String codebase = applet.getCodeBase().toString();
                if(codebase.startsWith(Def.ü) && codebase.charAt(Def.ü.length()) == '\\' && codebase.charAt(Def.ü.length() + 1) == '\\') {
                    codebase = Def.ü + "/" + codebase.substring(Def.ü.length() + 2);
                }                
                URL url = new URL(codebase + file);
                String target = applet.getParameter("helptarget");
                if(target == null) applet.getAppletContext().showDocument(url);
                else applet.getAppletContext().showDocument(url, target);          
            }
            catch (Exception exc) {
                System.out.println(labels[INVALID_HELP_URL_LABEL]);
            }
        }        
    }
    
    public void itemStateChanged(ItemEvent event) {
        Object source = event.getItemSelectable();    
        // Opens a row whenever the list selection changes, but only while the list is enabled,
        // that is, while it holds real results.
        if((source instanceof List)  && resultList.isEnabled()) openResult(resultList.getSelectedIndex());
    }       
    
    /**
     * Lays out four grid rows with one shared constraints object, so each setting carries over to
     * later components until it is changed. The rows are the query label, field and search button;
     * the section selector and help button; the results title; and the result list, which takes
     * all remaining space.
     */
    protected void buildUi() {    
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        setFont(font);
        setBackground(Color.lightGray);        
        // query label
        Label label = new Label(labels[QUERY_LABEL]);
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;        
        layout.setConstraints(label, constraints);
        add(label);        
        queryField = new TextField(40);
        queryField.setBackground(Color.white);
        // RELATIVE makes the field next-to-last in its row, and REMAINDER then ends the row with
        // the search button.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.CENTER;        
        layout.setConstraints(queryField, constraints);
        add(queryField);          
        searchButton = new Button(labels[SEARCH_LABEL]);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(searchButton, constraints);
        add(searchButton);                
        // search selector panel
        Panel selectPanel = new Panel();
        GridBagLayout selectLayout = new GridBagLayout();
        selectPanel.setLayout(selectLayout);
        Label selectLabel = new Label(labels[SELECT_LABEL]);
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        selectLayout.setConstraints(selectLabel, constraints);
        selectPanel.add(selectLabel);        
        // Counts the sections the engine lacks; each missing one leaves its checkbox out of the
        // selector.
        int removed = 0;
        titlesBox = new Checkbox(labels[TITLE_LABEL], null, true);
        constraints.anchor = GridBagConstraints.CENTER;        
        selectLayout.setConstraints(titlesBox, constraints);
        if(engine.hasSectionA()) selectPanel.add(titlesBox);
        else removed++;
        headingsBox = new Checkbox(labels[HEADINGS_LABEL], null, true);
        selectLayout.setConstraints(headingsBox, constraints);
        if(engine.hasSectionB()) selectPanel.add(headingsBox);
        else removed++;
        listsBox = new Checkbox(labels[LISTS_LABEL], null, true);
        selectLayout.setConstraints(listsBox, constraints);
        if(engine.hasSectionC()) selectPanel.add(listsBox);
        else removed++;
        bodyBox = new Checkbox(labels[BODY_LABEL], null, true);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        selectLayout.setConstraints(bodyBox, constraints);
        if(engine.hasSectionD()) selectPanel.add(bodyBox);
        else removed++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.RELATIVE;        
        layout.setConstraints(selectPanel, constraints);
        // The selector appears only when at least two of the four sections exist; with body alone,
        // removed is 3 and there is nothing to choose.
        if(removed < 3) add(selectPanel);    
        // help button
        helpButton = new Button(labels[HELP_LABEL]);
        constraints.gridwidth = GridBagConstraints.REMAINDER;        
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;        
        layout.setConstraints(helpButton, constraints);
        add(helpButton);
        // result title label
        Label resultTitleLabel = new Label(labels[RESULTS_LABEL]);
        constraints.anchor = GridBagConstraints.WEST;        
        constraints.insets = new Insets(5, 5, 0, 5);
        constraints.weightx = 1;
        layout.setConstraints(resultTitleLabel, constraints);
        add(resultTitleLabel);
        resultList = new List(10, false);
        resultList.setBackground(Color.white);
        resultList.setFont(font);
        constraints.weighty = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;        
        constraints.insets = new Insets(3, 5, 5, 5);       
        layout.setConstraints(resultList, constraints);
        add(resultList);
        // Both stay disabled until run() has wired the listeners and enabled the search button.
        resultList.setEnabled(false);    
        searchButton.setEnabled(false);
    }
}
