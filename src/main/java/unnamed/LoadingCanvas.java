/*
 * Shows a full-screen loading view with a centred logo image, a text line followed by zero to
 * three animated dots, and up to five filled circles for progress. A timer started in the
 * constructor advances the dot count every half second and repaints. Paint then draws everything
 * from the current fields. Callers move the indicator by setting progress against maxProgress. The
 * text comes from TransactionManager.texts, which must be loaded before the first paint.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.IMPSMidlet;

// Loading canvas

public final class LoadingCanvas extends Canvas {

  /**
   * Static, so building a new canvas replaces the image that every instance draws.
   */
  public static Image loadingImage;

  // Animated dots
  private int dots = 0;

  private int maxDots = 3;

  /**
   * Milliseconds between animation ticks, used as the timer's repeat period.
   */
  private int period = 500;

  // Progress
  public int progress = 0;

  public int maxProgress = 100;

  /**
   * Constructor
   */
  public LoadingCanvas() {

    super();

    setFullScreenMode(true);

    // Load image
    try {
      loadingImage = Image.createImage(IMPSMidlet.IMAGE_DIR + "loading.png");
    } catch (Exception E) {}

    // Init animation task
    final LoadingCanvas iLoadingCanvas = this;

    TimerTask animateTask = new TimerTask() {
      public final void run() {

        // The dot count cycles 0, 1, 2, 3, 0: on reaching maxDots it wraps to zero instead of
        // growing.
        if (getDots(iLoadingCanvas) >= getMaxDots(iLoadingCanvas)) {
          setDots( iLoadingCanvas, 0);
        }
        else {
          setDots( iLoadingCanvas, getDots(iLoadingCanvas) + 1);
        }

        // Each tick requests a repaint so the changed dot count becomes visible.
        iLoadingCanvas.repaint();

      }
    };

    // Schedule task
    Timer periodicTimer = new Timer();
    // A zero delay makes the first tick run at once rather than after one period.
    periodicTimer.schedule(animateTask, 0, period);

  }

  /**
   * Paint graphics
   * @param g Graphics The given graphics
   */
  public final void paint(final Graphics g) {

    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    g.drawImage(loadingImage, getImageX(), getImageY(),
        Graphics.LEFT | Graphics.TOP);

    g.setColor(0x111111);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    drawLoadingText(g);

    drawProgress(g);

  }

  /**
   * Draw loading text with animated dots
   * @param g Graphics
   */
  private void drawLoadingText(final Graphics g) {
    StringBuffer iStr = new StringBuffer();

    iStr.append(TransactionManager.texts[4]);

    for (int i = 0; i < dots; i++) {
      iStr.append(".");
    }

    // The text starts 45 pixels left of the centre and 40 below it, placing it under the middle of
    // the screen.
    g.drawString(iStr.toString(), (getWidth()/2)-45, (getHeight()/2)+40,
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draw progress
   * @param g Graphics
   */
  private void drawProgress(final Graphics g) {

    // Increments of progress
    int inc = maxProgress / 10;

    // X of first progress point
    int x = getImageX() + 36;
    int y = getImageY() + 90;

    g.setColor(0x3399ff);

    // Each further circle needs a higher threshold. With maxProgress 100, inc is 10, so circles
    // appear above 10 and at 30, 50, 70 and 90; progress 60 draws three.
    if (progress > inc) {

      g.fillArc(x, y, 11, 11, 0, 360);
      // Circles are 11 pixels wide and step by 12, leaving a one-pixel gap.
      x += 12;

      if (progress >= inc*3) {

        g.fillArc(x, y, 11, 11, 0, 360);
        x += 12;

        if (progress >= inc*5) {

          g.fillArc(x, y, 11, 11, 0, 360);
          x += 12;

          if (progress >= inc*7) {

            g.fillArc(x, y, 11, 11, 0, 360);
            x += 12;

            if (progress >= inc*9) {

              g.fillArc(x, y, 11, 11, 0, 360);

            }
          }
        }
      }
    }
  }

  /** Get drawing X for logo image */
  private int getImageX() {

    // An image wider than the screen is pinned to the left edge rather than given a negative
    // offset.
    if (getWidth() < loadingImage.getWidth()) {
      return 0;
    } else {
      return (getWidth() - loadingImage.getWidth()) / 2;
    }
  }

  /** Get drawing Y for logo image */
  private int getImageY() {

    if (getHeight() < loadingImage.getHeight()) {
      return 0;
    } else {
      return (getHeight() - loadingImage.getHeight()) / 2;
    }
  }

  /**
   * These static accessors let the anonymous timer task read and change the dot count through the
   * captured canvas.
   */
  public static int getDots( LoadingCanvas obj) {
    return obj.dots;
  }

  public static int getMaxDots( LoadingCanvas obj) {
    return obj.maxDots;
  }

  public static int setDots( LoadingCanvas obj, int newDots) {
    return obj.dots = newDots;
  }

}
