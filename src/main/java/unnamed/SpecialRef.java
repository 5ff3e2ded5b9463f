package unnamed;

/**
 * A built-in special form: it receives its arguments unevaluated and cannot be funcall'd.
 */
public class SpecialRef extends FunctionRef {
	public SpecialRef(String name, int offset, BuiltinBase owner) {
		super(name, offset, owner);
	}

	/**
	 * Always true, so callers treat this reference as a macro.
	 */
	protected boolean isMacro() {
		return true;
	}
}
