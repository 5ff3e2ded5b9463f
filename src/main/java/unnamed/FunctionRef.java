package unnamed;

public class FunctionRef extends Procedure {
	public UnquoteToken name;
	public int offset;
	private BuiltinBase owner;

	/**
	 * The name is interned so the same string always yields the same symbol.
	 */
	public FunctionRef(String name2, int offset2, BuiltinBase owner2) {
		this.name = Names.intern(name2);
		this.offset = offset2;
		this.owner = owner2;
	}

	/**
	 * Dispatches to the owning group, which selects its behaviour from offset.
	 */
	protected Datum invoke(Pair args, Environment scope, Environment handler) {
		return owner.apply(this, args, scope, handler);
	}

	protected boolean isMacro() { return false; }

	public String toString() {
		return "#<Function " + name.getName() + ">";
	}
}
