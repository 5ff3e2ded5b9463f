package unnamed;

import java.util.Hashtable;

/**
 * The symbol table: one interned token per name.
 */
public final class Names {
	private static final Hashtable table = new Hashtable();
	private static int counter = 0;

	static {
		// Registers "nil" before any other name is interned (unless Datum is doing so right now).
		Object nil = Datum.NIL;
	}

	private Names() {
	}

	public static synchronized UnquoteToken intern(String n) {
		UnquoteToken t = (UnquoteToken)table.get(n);
		if (t == null) {
			t = n.startsWith(":") ? (UnquoteToken)new Keyword(n.substring(1)) : new Symbol(n);
			table.put(n, t);
		}
		return t;
	}

	public static synchronized UnquoteToken intern(UnquoteToken t) {
		UnquoteToken old = (UnquoteToken)table.get(t.getName());
		if (old != null) {
			return old;
		}
		table.put(t.getName(), t);
		return t;
	}

	public static synchronized UnquoteToken internName(String n) {
		return intern(new Constant(n));
	}

	public static synchronized UnquoteToken find(String n) {
		return (UnquoteToken)table.get(n);
	}

	public static UnquoteToken newSymbol(String n) {
		return intern(n);
	}

	public static UnquoteToken newGensym() {
		return gensym("G");
	}

	public static synchronized UnquoteToken gensym(String p) {
		return new Symbol(p + counter++);
	}

	/** A symbol that evaluates to itself and cannot be bound, such as t. */
	private static final class Constant extends Symbol implements ValueNode {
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
