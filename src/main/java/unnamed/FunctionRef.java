/*
 * Named handle for one built-in: invoke passes itself to the owner's apply, where its offset
 * selects the case.
 */
package unnamed;

public class FunctionRef extends Procedure {
	public LispSymbol name;
	public int offset;
	private BuiltinBase owner;

	public FunctionRef(String name, int offset, BuiltinBase owner) {
		this.name = Names.intern(name);
		this.offset = offset;
		this.owner = owner;
	}

	protected Datum invoke(Pair args, Environment scope, Environment handler) {
		return owner.apply(this, args, scope, handler);
	}

	protected boolean isMacro() { return false; }

	public String toString() {
		return "#<Function " + name.getName() + ">";
	}
}
