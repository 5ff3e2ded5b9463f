package unnamed;

/**
 * A built-in registered as a macro; it evaluates its arguments like a function.
 */
public final class MacroRef extends FunctionRef {
	/**
	 * All state is held by FunctionRef. This subclass only marks the built-in as a macro.
	 */
	public MacroRef(String name, int offset, BuiltinBase owner) {
		super(name, offset, owner);
	}
}
