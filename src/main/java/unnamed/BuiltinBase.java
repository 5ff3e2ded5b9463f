/*
 * Base for built-in Lisp functions. A subclass such as FileFunctions picks its behaviour from the
 * reference's offset, and the define* methods register references that point back at this
 * instance, so one subclass can serve many names. The static helpers evaluate arguments, resolve
 * function designators and narrow data to expected types.
 */
package unnamed;

public abstract class BuiltinBase {
	public static final NilValue NIL = Datum.NIL;
	public static final LispSymbol T = Datum.T;

	/** Applies this function to the given arguments. */
	protected abstract Datum apply(FunctionRef ref, Pair args, Environment env, Environment scope);

	/**
	 * Evaluates only the head of the argument list. With a null scope the head is returned as
	 * written, without evaluation.
	 */
	public static final Datum evaluateArg(Pair args, Environment scope) {
		if (scope != null) {
			return args.getCar().evaluate(scope);
		} else {
			return args.getCar();
		}
	}

	public static final Datum evaluateHead(Pair args) { return args.getCar(); }

	/**
	 * Accepts a Procedure as it is, or a symbol that names a function in scope. Anything else,
	 * including an unbound symbol, throws ScriptException.
	 */
	public static Procedure toFunction(Datum argument, Environment scope) {
		if (argument instanceof Procedure) {
			return (Procedure)argument;
		} else if (argument instanceof LispSymbol) {
			// Functions can be referenced by name.
			Procedure fn;
			if ((fn = scope.findFunction((LispSymbol) argument)) != null) {
				return fn;
			}
		}
		throw new ScriptException("Undefined function: " + argument);
	}

	/**
	 * Used for an offset that the owner's apply does not handle; callers throw the returned
	 * exception.
	 */
	public static ScriptException undefinedFunction(FunctionRef ref) {
		return new ScriptException("Undefined function: " + ref.name + " with offset " + ref.offset);
	}

	// Setter functions are named `(setf foo)`, non-setter functions use their actual name.

	public final void defineFunction(SystemContext symbols, String name, int offset) {
		// The offset given here is the value that apply later switches on.
		symbols.defineFunction(name, new FunctionRef(name, offset, this));
	}

	/**
	 * Stored under the bare property through the qualified table, but the reference is named
	 * `(setf property)`, so its printed form shows the setter.
	 */
	public final void defineSetter(SystemContext symbols, String property, int offset) {
		symbols.defineQualifiedFunction(property, new FunctionRef("(setf " + property + ")", offset, this));
	}

	public final void defineSpecial(SystemContext symbols, String name, int offset) {
		symbols.defineFunction(name, new SpecialRef(name, offset, this));
	}

	public final void defineMacro(SystemContext symbols, String name, int offset) {
		symbols.defineFunction(name, new MacroRef(name, offset, this));
	}

	public final void defineSetfMacro(SystemContext symbols, String name, int offset) {
		symbols.defineQualifiedFunction(name, new MacroRef("(setf " + name + ")", offset, this));
	}

	/**
	 * Unlike the other kinds, a guarded special takes no offset.
	 */
	public final void defineGuardedSpecial(SystemContext symbols, String name) {
		symbols.defineFunction(name, new GuardedSpecialRef(name, this));
	}

	/**
	 * Each as* helper returns its argument cast to the requested type. A null argument fails at
	 * getClass with NullPointerException rather than ClassCastException.
	 */
	public static final ErrorValue asCondition(Datum obj) {
		if (obj instanceof ErrorValue) {
			return (ErrorValue)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not a condition.");
		}
	}

	public static final Keyword asKeyword(Datum obj) {
		if (obj instanceof Keyword) {
			return (Keyword)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not a keyword.");
		}
	}

	public static final Pair asList(Datum obj) {
		if (obj instanceof Pair) {
			return (Pair)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not of type list.");
		}
	}

	public static final IntValue asNumber(Datum obj) {
		if (obj instanceof IntValue) {
			return (IntValue)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not of type number.");
		}
	}

	public static final LispString asString(Datum obj) {
		if (obj instanceof LispString) {
			return (LispString)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not of type string.");
		}
	}

	public static final Sequence asSequence(Datum obj) {
		if (obj instanceof Sequence) {
			return (Sequence)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not a sequence.");
		}
	}

	public static final LispSymbol asSymbol(Datum obj) {
		if (obj instanceof LispSymbol) {
			return (LispSymbol)obj;
		} else {
			throw new ClassCastException(obj.getClass() + " is not a symbol.");
		}
	}
}
