package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Font metrics and drawing, by a system font or a bitmap font.
 */
interface FontImpl {
    int getHeight();

    int getBaseline();

    int getMidline();

    int charWidth(char c);

    int stringWidth(String s);

    /**
     * FontAttribute passes anchor 0.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor);
}
