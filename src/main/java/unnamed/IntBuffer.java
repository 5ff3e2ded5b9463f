package unnamed;

/**
 * Holds an int array with a byte position, a bit offset and a remaining count.
 */
final class IntBuffer {
    int[] values;
    int bytePosition;
    int bitOffset;
    int remaining;

    public IntBuffer() {
    }
}
