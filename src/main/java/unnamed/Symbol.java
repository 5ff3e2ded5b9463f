/*
 * A named symbol that evaluates to its binding in an Environment and throws XmlRuntimeException
 * when none is bound; equality and hashing both use the name.
 */
package unnamed;

public class Symbol implements LispSymbol {
    private String name;
    private static final Boolean TRUE_VALUE;

    Symbol(String name) {
        this.name = name;
    }

    public boolean isConstant() {
        return false;
    }

    public final String getName() {
        return this.name;
    }

    public final Datum evaluate(Environment environment) {
        Datum value;
        // A null binding counts as unbound.
        if ((value = environment.getBinding(this)) != null) {
            return value;
        } else {
            throw new XmlRuntimeException("Unbound variable: " + this.name);
        }
    }

    /**
     * Equal to any LispSymbol with the same name, not only to Symbols. hashCode uses the name as
     * well, which keeps it consistent.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return other instanceof LispSymbol
                    ? this.name.equals(((LispSymbol)other).getName()) : false;
        }
    }

    public String toString() {
        return this.name;
    }

    /**
     * Datum.T yields the shared Boolean true; any other symbol yields its name.
     */
    public final Object getValue() {
        return this == Datum.T ? TRUE_VALUE : this.name;
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    static {
        TRUE_VALUE = new Boolean(true);
    }
}
