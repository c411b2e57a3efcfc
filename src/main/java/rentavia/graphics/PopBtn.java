/*
 * Draws an AWT button on a Canvas from an image and a text label, with the label either beside the
 * image or below it. pack loads the image and measures it and the label with the current font. It
 * then sets the button size and image offset that paint and toGrayscale read, so it must run
 * before the first paint. The AWT 1.0 mouse callbacks switch between normal, hover and pressed
 * states and repaint. paint shows a grayscale copy of the image when idle, and the full-colour
 * image with a raised or sunken border otherwise.
 */
package rentavia.graphics;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class PopBtn extends Canvas {

  private static final int STATE_HOVER = 0;
  private static final int STATE_PRESSED = 1;
  private static final int STATE_NORMAL  = 2;

  public static final int LAYOUT_BESIDE = 0;
  public static final int LAYOUT_BELOW  = 1;
  
  public static final int FLAG_SET   = 1;
  public static final int FLAG_CLEAR = 0;

  public static final int STYLE_RAISED = 2;
  public static final int STYLE_SUNKEN = 2;

  /**
   * state selects which of the three paint branches runs. layout can only hold LAYOUT_BESIDE or
   * LAYOUT_BELOW because every place that sets it masks with the low bit.
   */
  private int state = STATE_NORMAL;
  private int layout = LAYOUT_BELOW;

  private Font font;
  private Image grayImage;
  private Image image;
  private int imageWidth;
  private int imageHeight;
  int imageX;
  int imageY;
  int width;
  int height;

  private String label;

  private int style;

  private Color textColor = Color.gray;
  private Color hoverTextColor = Color.black;


  public PopBtn() {
  }

  PopBtn(String label, Image image) {
    this(label, image, LAYOUT_BELOW);
  }

  PopBtn(Image image) {
    // The flags here are 1|2 = 3, so the constructor below takes layout 1 (below) and style 2.
    this("", image, LAYOUT_BELOW | STYLE_RAISED);
  }

  public PopBtn(String label, Image image, int flags) {
    this.image = image;
    this.setLabel(label);
    // Each setting is taken by masking its own bit, so one int carries both the style and the
    // layout choice.
    this.style = flags & STYLE_RAISED;
    this.layout = flags & LAYOUT_BELOW;
  }

  public void setImage(Image image) {
    this.image = image;
    this.grayImage = null;
  }

  public void pack() {
    if (image != null) {
      waitForImage(image);
      imageWidth = image.getWidth(this);
      imageHeight = image.getHeight(this);
    }

    int stringWidth = 0;
    int stringHeight = 0;
    if (label != null) {
      FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

      stringWidth = fontMetrics.stringWidth(label);
      stringHeight = fontMetrics.getHeight();
    }

    // With a 16x16 image and a label 40 wide and 15 high, beside gives width 16+40+8 = 64, height
    // max(15,16)+4 = 20 and the image at (2, 2). Below gives width 40+8 = 48, height 15+16+4 = 35
    // and the image at ((48-16)/2, 3) = (16, 3).
    if (layout == LAYOUT_BESIDE) {
      width = imageWidth + stringWidth + 8;
      if (stringHeight > imageHeight) {
	height = stringHeight + 4;
      } else {
	height = imageHeight + 4;
      }
      imageY = (height - imageHeight) / 2;
      imageX = 2;
    } else {

      if (stringWidth > imageWidth) {
	width = stringWidth + 8;
      } else {
	width = imageWidth + 8;
      }
      height = stringHeight + imageHeight + 4;
      imageX = (width - imageWidth) / 2;
      imageY = 3;
    }

    this.resize(this.width, this.height);
  }

  public void setFont(Font font) {
    if (font != null) {
      this.font = font;
    }
  }

  public void setLayout(int flags) {
    this.layout = flags & LAYOUT_BELOW;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Blocks until the tracker finishes loading the image so that pack can read its size. If the
   * wait is interrupted it returns early, and the width and height read afterwards can be -1.
   */
  private void waitForImage(Image image) {
    MediaTracker tracker = new MediaTracker(this);

    tracker.addImage(image, 0);
    try {
      tracker.waitForAll();
    } catch (InterruptedException e) {
    }
  }

  public boolean mouseEnter(Event event, int x, int y) {
    state = STATE_HOVER;
    this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    this.repaint();

    return true;
  }

  public boolean mouseExit(Event event, int x, int y) {
    state = STATE_NORMAL;
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    this.repaint();

    return true;
  }

  /**
   * A release inside the bounds keeps the hover look and returns false, leaving the event
   * unhandled so the AWT 1.0 model passes it on to the enclosing container. A release outside
   * resets to normal and consumes the event.
   */
  public boolean mouseUp(Event event, int x, int y) {
    boolean fired = false;

    if (x >= 0 && x < width && y >= 0 && y < height) {
      state = STATE_HOVER;
      fired = true;
      this.repaint();
    } else {
      this.state = STATE_NORMAL;
    }

    if (fired) {
      return false;
    }

    return true;
  }

  public boolean mouseDown(Event event, int x, int y) {
    state = STATE_PRESSED;
    this.repaint();

    return true;
  }

  public void setTextColor(Color c) {
    if (c != null) {
      textColor = c;
    }
  }

  public void setHoverTextColor(Color c) {
    if (c != null) {
      hoverTextColor = c;
    }
  }

  public void paint(Graphics g) {
    g.setFont(font);
    
    int x,y;
    if (layout == LAYOUT_BESIDE) {
      x = imageX + imageWidth + 3;
      // Addition binds tighter than the shift, so this is (height + ascent) / 2 - 1. A height of
      // 20 and an ascent of 12 put the baseline at 15, roughly centring the text.
      y = (height + g.getFontMetrics().getAscent() >> 1) - 1;
    } else {
      if (label != null) {
	x = (width - g.getFontMetrics().stringWidth(label)) >> 1;
      } else {
	x = width >> 1;
      }

      // The baseline sits 5 pixels above the bottom edge. When label is null the x value goes
      // unused, because drawLabel draws nothing.
      y = height - 5;
    }

    // The gray copy is built on the first paint after each setImage and then reused.
    if (grayImage == null && image != null) {
      grayImage = toGrayscale(image);
    }

    // Hover draws white top-left and gray bottom-right edges for a raised look. The pressed branch
    // swaps those colours and shifts the image and label one pixel down and right so the button
    // looks pushed in.
    if (state == STATE_NORMAL) {
      if (grayImage != null) {
	g.drawImage(grayImage, imageX, imageY, this);
      }
      drawLabel(g, x, y);
    } else if (state == STATE_HOVER) {
      drawHighlight(g, Color.white);
      drawShadow(g, Color.gray);

      if (image != null) {
	g.drawImage(image, imageX, imageY, this);
      }
      drawLabel(g, x, y);
    } else {
      drawHighlight(g, Color.gray);
      drawShadow(g, Color.white);

      if (image != null) {
	g.drawImage(image, imageX + 1, imageY + 1, this);
      }
      drawLabel(g, x + 1, y + 1);
    }
  }

  private void drawLabel(Graphics g, int x, int y) {
    if (label != null) {
      if (state == STATE_NORMAL) {

	g.setColor(textColor);
	g.drawString(label, x, y);
      } else {
	g.setColor(hoverTextColor);
	g.drawString(label, x, y);
      }
    }
  }

  private void drawHighlight(Graphics g, Color highlight) {
    g.setColor(highlight);
    // The top and left lines stop one pixel short, so the shadow lines own the bottom-right
    // corner.
    g.drawLine(0, 0, 0, height - 2);
    g.drawLine(0, 0, width - 2, 0);
  }

  private void drawShadow(Graphics g, Color shadow) {
    g.setColor(shadow);
    g.drawLine(0, height - 1, width - 1, height - 1);
    g.drawLine(width - 1, height - 1, width - 1, 0);
  }

  private Image toGrayscale(Image image) {
    // Sizes come from pack. The gray array is handed to the MemoryImageSource here and filled in
    // before createImage reads it.
    int[] pixels = new int[imageWidth * imageHeight];
    int[] graypixels = new int[imageWidth * imageHeight];

    MemoryImageSource pixelSrc = new MemoryImageSource(imageWidth, imageHeight,
						       graypixels, 0,
						       imageWidth);

    PixelGrabber pixelGrabber = new PixelGrabber(image.getSource(),
						 0, 0, imageWidth,
						 imageHeight, pixels,
						 0, imageWidth);

    try {
      // If grabbing fails or is interrupted the exception is swallowed and pixels stays all zero,
      // so every pixel comes out opaque black.
      pixelGrabber.grabPixels();
    } catch (Exception e) {
    }

    int gray;
    int rgb;

    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
	rgb = pixels[y * imageWidth + x];

	// This is a plain average of red, green and blue. For example 0x00306090 gives (48+96+144)/3 =
	// 96, written out as 0xFF606060 with alpha forced to fully opaque.
	gray = (((rgb & 0x00FF0000) >> 16) + ((rgb & 0x0000FF00) >> 8) +
		(rgb & 0x000000FF)) / 3;

	// pixels averaging exactly 192 are kept unchanged
	if (gray == 192) {
	  graypixels[y * imageWidth + x] = pixels[y * imageWidth + x];
	} else {
	  graypixels[y * imageWidth + x] = 0xFF000000 + (gray << 16) +
	                                   (gray << 8) + gray;
	}
      }
    }

    return createImage(pixelSrc);
  }
}
