package unnamed;

/**
 * A list node that may or may not carry an int; hasValue tells which, since value alone is 0 by
 * default.
 */
final class IntNode {
    IntNode next;
    IntNode prev;
    boolean hasValue;
    int value;

    /**
     * Builds an empty node with hasValue false, as used for a node that holds no value.
     */
    public IntNode() {
        next = null;
        prev = null;
        hasValue = false;
    }

    public IntNode(int v) {
        next = null;
        prev = null;
        hasValue = true;
        value = v;
    }
}
