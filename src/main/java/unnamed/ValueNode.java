package unnamed;

/**
 * A named datum that wraps another datum.
 */
public interface ValueNode extends Datum {
    Datum getConstantValue();
    String getName();
}
