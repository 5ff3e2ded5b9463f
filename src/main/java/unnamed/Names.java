package unnamed;

import java.util.Hashtable;

/**
 * The symbol table: one interned token per name.
 */
public final class Names {
	/**
	 * Keys are full names, so "x" and ":x" map to different tokens.
	 */
	private static final Hashtable table = new Hashtable();
	private static int counter = 0;

	static {
		// Registers "nil" before any other name is interned (unless Datum is doing so right now).
		Object nil = Datum.NIL;
	}

	private Names() {
	}

	public static synchronized LispSymbol intern(String n) {
		LispSymbol t = (LispSymbol)table.get(n);
		if (t == null) {
			// ":key" is stored under ":key", but the Keyword itself is named "key".
			t = n.startsWith(":") ? (LispSymbol)new Keyword(n.substring(1)) : new Symbol(n);
			table.put(n, t);
		}
		return t;
	}

	public static synchronized LispSymbol intern(LispSymbol t) {
		// The first token registered under a name wins. A later argument with the same name is
		// discarded.
		LispSymbol old = (LispSymbol)table.get(t.getName());
		if (old != null) {
			return old;
		}
		table.put(t.getName(), t);
		return t;
	}

	public static synchronized LispSymbol internConstant(String n) {
		// If the name is already interned, the existing token is returned, and it may not be a
		// Constant.
		return intern(new Constant(n));
	}

	public static synchronized LispSymbol find(String n) {
		return (LispSymbol)table.get(n);
	}

	public static LispSymbol newSymbol(String n) {
		return intern(n);
	}

	public static LispSymbol newGensym() {
		return gensym("G");
	}

	public static synchronized LispSymbol gensym(String p) {
		// Gensyms never enter the table, so intern("G0") returns a different symbol than the first
		// gensym.
		return new Symbol(p + counter++);
	}

	/** A symbol that evaluates to itself and cannot be bound, such as t. */
	private static final class Constant extends Symbol implements ConstantSymbol {
		Constant(String name) {
			super(name);
		}

		public boolean isConstant() {
			return true;
		}

		public Datum getConstantValue() {
			return this;
		}
	}
}
