/*
 * A mutable rectangle whose four public fields set() assigns together.
 */
package unnamed;

public final class Rect {
    public int x, y, width, height;

    public Rect(byte ignored) {
    }

    public final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }
}
