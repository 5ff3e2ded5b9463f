package unnamed;

/**
 * A symbol that evaluates to itself and cannot be bound: keywords, nil and t.
 */
public interface ConstantSymbol extends Datum {
    /**
     * The value the symbol evaluates to; the symbol itself cannot be rebound.
     */
    Datum getConstantValue();
    String getName();
}
