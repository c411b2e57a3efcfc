package rentavia.tree;

import java.applet.Applet;

import rentavia.graphics.PopBtn;
import rentavia.io.IO;

/**
 * The button that the page shows in framed or popup mode; a click on it opens the window.
 */
public class StartBtn extends PopBtn {

    private Applet applet;

    public StartBtn(Applet applet) {
        this.applet = applet;
    }

    /**
     * Takes the label, font and image from the parameters "buttonlabel", "buttonfont" and
     * "buttonimage" (a file under the code base), then sizes the button.
     */
    public void setup() {
        String label = applet.getParameter("buttonlabel");
        if (label == null) {
            label = "Open";
        }
        setLabel(label);

        String font = applet.getParameter("buttonfont");
        if (font == null) {
            font = "Dialog-plain-12";
        }
        setFont(IO.F(font));

        String image = applet.getParameter("buttonimage");
        if (image != null) {
            setImage(applet.getImage(applet.getCodeBase(), image.trim()));
        }
        pack();
    }
}
