/*
 * Empty game canvas whose key events are not suppressed.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Empty game canvas.
 *
 */
final class PlaceholderCanvas extends GameCanvas {
  PlaceholderCanvas() {
    super(false);
  }
}
