package unnamed;

/**
 * A macro defined in Lisp: the body builds a form from the unevaluated arguments, and that form is
 * then evaluated in the calling environment.
 */
public final class InterpretedMacro extends Procedure {
	private LispSymbol name;
	private Pair params;
	private Pair body;
	private Environment scope;

	public InterpretedMacro(LispSymbol name, Pair params, Pair body, Environment scope) {
		this.name = name;
		this.params = params;
		this.body = body;
		this.scope = scope;
	}

	protected boolean isMacro() {
		return true;
	}

	protected Datum invoke(Pair args, Environment context, Environment macroContext) {
		// Parameters go into a new frame under the defining scope, not into the caller's
		// environment.
		Environment frame = scope.createChild(macroContext);
		bindParams(params, args, frame);
		// An empty body expands to NIL.
		Datum expansion = Datum.NIL;
		for (Pair it = body; it != Datum.NIL; it = it.getCdr()) {
			expansion = it.getCar().evaluate(frame);
		}
		// Only the last body form's value is the expansion. It is evaluated in macroContext, not
		// in frame.
		return expansion.evaluate(macroContext);
	}

	/**
	 * Binds a lambda list (required, &optional, &rest) to argument forms; a required parameter
	 * that is a list destructures its argument.
	 */
	private void bindParams(Pair params, Pair args, Environment frame) {
		boolean optional = false;
		for (; params != Datum.NIL; params = params.getCdr()) {
			Datum param = params.getCar();
			if (restSymbol.equals(param)) {
				// The remaining argument forms are bound unevaluated as one list. Names after the
				// rest symbol are ignored and no too-many check runs.
				frame.bind((LispSymbol)params.getCdr().getCar(), args);
				return;
			} else if (optionalSymbol.equals(param)) {
				optional = true;
			} else if (optional) {
				Datum value = Datum.NIL;
				if (args != Datum.NIL) {
					value = args.getCar();
					args = args.getCdr();
				} else if (param instanceof Cons) {
					// A default form runs only when its argument is absent. It runs in frame, so
					// it can see earlier parameters.
					value = ((Pair)param).getCdr().getCar().evaluate(frame);
				}
				frame.bind((LispSymbol)(param instanceof Cons ? ((Pair)param).getCar() : param), value);
			} else if (args == Datum.NIL) {
				throw new IllegalArgumentException("Too few arguments in macro " + this);
			} else {
				if (param instanceof Cons) {
					// A list parameter destructures its argument, which must itself be a list or
					// the cast throws.
					bindParams((Pair)param, (Pair)args.getCar(), frame);
				} else {
					frame.bind((LispSymbol)param, args.getCar());
				}
				args = args.getCdr();
			}
		}
		if (args != Datum.NIL) {
			throw new IllegalArgumentException("Too many arguments in macro " + this);
		}
	}

	public String toString() {
		return "#<Macro " + name.getName() + ">";
	}
}
