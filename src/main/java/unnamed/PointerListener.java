package unnamed;

public final class PointerListener {
    public int width, height;

    /**
     * The argument is ignored.
     */
    public PointerListener(byte ignored) {
        this();
    }

    private PointerListener() {
        set(0, 0);
    }

    /**
     * True when either dimension is zero, not only when both are.
     */
    public final boolean isZero() {
        return width == 0 || height == 0;
    }

    public final void set(int x, int y) {
        width = x;
        height = y;
    }

    public final String toString() {
        return width + "x" + height;
    }
}
