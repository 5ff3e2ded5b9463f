/*
 * Symbol written with a leading colon that evaluates to itself, is compared by name and has its
 * hash computed once.
 */
package unnamed;

public final class Keyword extends Symbol implements ConstantSymbol {
    private int cachedHash;

    Keyword(String name) {
        super(name);
        // Hashes the colon form, so :abc hashes as the string ":abc"; equal names give equal
        // strings, which keeps this consistent with equals.
        cachedHash = toString().hashCode();
    }

    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof Keyword)
            return getName().equals(((Keyword) o).getName());
        return false;
    }

    public final boolean isConstant() {
        return true;
    }

    public final Datum getConstantValue() {
        return this;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(':').append(super.toString());
        return sb.toString();
    }

    public final int hashCode() {
        return cachedHash;
    }
}
