package unnamed;

/**
 * Holds an int array with a size and head and tail positions.
 */
final class IntBuffer {
    int[] values;
    int size;
    int head;
    int tail;

    public IntBuffer() {
    }
}
