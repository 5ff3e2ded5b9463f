package unnamed;

/**
 * A tree node that may or may not carry an int; hasValue tells which, since value alone is 0 by
 * default.
 */
final class IntNode {
    IntNode zero;
    IntNode one;
    boolean hasValue;
    int value;

    /**
     * Builds an empty node with hasValue false, as used for a node that holds no value.
     */
    public IntNode() {
        zero = null;
        one = null;
        hasValue = false;
    }

    public IntNode(int v) {
        zero = null;
        one = null;
        hasValue = true;
        value = v;
    }
}
