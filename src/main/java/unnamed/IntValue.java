/*
 * Integer datum: it evaluates to itself, and it compares and hashes by its int value, so equal
 * numbers match in equal and in case keys even when they are different objects.
 */
package unnamed;

public final class IntValue
        implements Datum {
    public IntValue(int v) {
        this.value = v;
    }

    public int value;

    public final Datum evaluate(Environment env) {
        return this;
    }

    public final boolean equals(Object obj) {
        if ((obj instanceof IntValue) && ((IntValue) obj).value == this.value) {
            return true;
        }
        return false;
    }

    public final String toString() {
        return Integer.toString(this.value);
    }

    public final Object getValue() {
        return new Integer(this.value);
    }

    public final int hashCode() {
        return this.value;
    }
}
