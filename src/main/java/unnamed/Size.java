/*
 * Mutable width and height pair that starts at 0x0.
 */
package unnamed;

public final class Size {
    public int width, height;

    public Size(byte ignored) {
        this();
    }

    private Size() {
        set(0, 0);
    }

    public final boolean isZero() {
        // Empty if either side is zero, so 5x0 counts as zero.
        return width == 0 || height == 0;
    }

    public final void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final String toString() {
        return width + "x" + height;
    }
}
