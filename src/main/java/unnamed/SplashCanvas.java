/*
 * Shows a splash image centred on screen with a progress bar along the bottom; setProgress stores
 * the value and requests a repaint, which paint then draws. If the image is smaller than the
 * screen, the image's top-left pixel colour fills the rest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Splash screen.
 *
 */
public final class SplashCanvas extends GameCanvas {
  private Image splashImage;
  private int splashColor;
  private int progress = 0;

  /**
   * Creates the splash screen.
   */
  public SplashCanvas() {
    super(false);
    
    // If the image fails to load, splashImage stays null and paint falls back to a white
    // background.
    try {
      splashImage = Image.createImage("/splash.png");
      int[] rgb = new int[1];
      splashImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      splashColor = rgb[0];
    } catch (Exception e) {}
  }

  public final void setProgress(int percent) {
    // Stored at half scale: a percent of 100 gives progress 50, which paint draws as a half-filled
    // bar.
    progress = percent / 2;
    repaint();
  }

  public final void paint(Graphics g) {
    int width = getWidth();
    int height = getHeight();
    if (this.splashImage != null) {
      if ((this.splashImage.getWidth() < width) || (this.splashImage.getHeight() < height)) {
        g.setColor(this.splashColor);
        g.fillRect(0, 0, width, height);
      }
      g.drawImage(this.splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
    }
    height -= 2;
    width -= 4;
    g.setColor(0x808080);
    g.fillRect(2, height - 4, width, 4);
    g.setColor(0x000000);
    g.fillRect(2, height - 4, progress * width / 100, 4);
  }
}
