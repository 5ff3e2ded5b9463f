/*
 * Holds a lambda list, a body and the defining scope, and applies them to argument lists,
 * evaluating each argument as it is bound. The constructor scans the lambda list once and rewrites
 * each optional and key variable, in place, into a pair whose car is the variable, so that invoke
 * can cast every such entry to Pair. invoke walks the same list in the order required,
 * optionalSymbol, restSymbol, keySymbol. It binds into a fresh frame made from the defining scope,
 * then evaluates the body forms in that frame.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A function to be interpreted.
 */
public final class InterpretedFunction extends Procedure {
	
	/**
	 * Function name.
	 */
	private LispSymbol name;

	/**
	 * Function lambda list (paramaters).
	 */
	private Pair params;
	
	/**
	 * Function body.
	 */
	private Pair body;

	/**
	 * Function scope.
	 */
	private Environment scope;

	/**
	 * Create a new anonymous interpreted function.
	 * @param params
	 * @param body
	 * @param scope 
	 */
	public InterpretedFunction(final Pair params, final Pair body, final Environment scope) {
		this(Datum.NIL, params, body, scope);
	}
	
	/**
	 * Create a new interpreted function.
	 * @param fname
	 * @param params
	 * @param body
	 * @param scope 
	 */
	public InterpretedFunction(final LispSymbol fname, final Pair params, final Pair body, final Environment scope) {
		name = fname;
		this.body = body;
		this.params = params;
		this.scope = scope;
		
		// Locate the keyword types
		boolean optional = false, rest = false, key = false;
		// A NIL lambda list takes no arguments and needs no rewriting.
		if (params != Datum.NIL) {
			// Make a first scan and detect the function type
			Pair it = params;
			// This first pass stops just past the first optionalSymbol or keySymbol. After a
			// restSymbol it skips the rest variable, so required names and the rest variable are
			// never wrapped.
			while (it != Datum.NIL) {
				final Datum param = it.getCar();
				it = it.getCdr(); 
				if (optionalSymbol.equals(param)) {
					// Optional elements
					optional = true;
					break;
				} else if (keySymbol.equals(param)) {
					// Key elements
					key = true;
					break;
				} else if (restSymbol.equals(param)) {
					// Rest elements
					it = it.getCdr();
				}
			}
			
			// Scan function arguments
			if (optional) {
				// Each bare symbol becomes a pair; an entry that is already a list, such as a
				// variable with a default form, is left as it is. After restSymbol the step at the
				// loop end also skips the rest variable, and any later optional entry is rejected.
				while (it != Datum.NIL) {
					final Datum param = it.getCar();
					if (keySymbol.equals(param)) {
						// Key elements
						it = it.getCdr();
						key = true;
						break;
					} 
					else if (restSymbol.equals(param)) {
						// Rest elements
						it = it.getCdr();
						rest = true;
					}
					else if (param instanceof LispSymbol) {
						// An optional element
						if (!rest) {
							// Deferred evaluation of optional elements
							it.setCar(new Cons(param));
						}
						else {
							throw new IllegalStateException("Invalid lambda list.");
						}
					}
					else if (rest) {
						throw new IllegalStateException("Invalid lambda list.");	
					}
					it = it.getCdr();
				}
			}
			
			// Scan function arguments
			if (key) {
				// Every key symbol except allowOtherKeysSymbol is wrapped. The rewriting changes
				// the Pair passed in by the caller.
				for (; it != Datum.NIL; it = it.getCdr()) {
					final Datum param = it.getCar();
					if (param instanceof LispSymbol && !param.equals(allowOtherKeysSymbol)) {
						// A key element
						it.setCar(new Cons(param));
					}
				}
			}
		}
	}
	
	public String toString() {
		final String name;
		// The three-argument constructor sets the name to NIL. The printed lambda list shows
		// entries as the constructor rewrote them.
		if (this.name == Datum.NIL) {
			 name = "anonymous";
		} else {
			 name = this.name.getName();
		}
		final StringBuffer buf = new StringBuffer("#<Interpreted Function ");
		buf.append(name);
		buf.append(" arg: ");
		buf.append(params);
		buf.append('>');
		return buf.toString();
	}

	protected boolean isMacro() {
		return false;
	}

	
	/**
	 * Argument forms are evaluated by evalArgument in the caller environment. Default forms are
	 * evaluated in the new frame, so a default can refer to parameters bound before it.
	 */
	protected Datum invoke(Pair args, Environment caller, Environment dynamic) {
		Pair params, argv;

		// Create a new function frame
		CallFrame frame = (CallFrame)scope.createChild(dynamic);
			
		// Bind optional elements
		boolean optional = false;
		boolean rest = false;
		boolean key = false;
		// argv is consumed from the front; whatever is left at the end counts as too many
		// arguments.
		argv = args;
		params = this.params;
		
		// Required elements
		while (params != Datum.NIL) {
			final Datum param = params.getCar();
			params = params.getCdr();
			if (optionalSymbol.equals(param)) {
				// Optional elements
				optional = true;
				break;
			} else if (restSymbol.equals(param)) {
				// Rest elements
				rest = true;
				break;
			} else if (keySymbol.equals(param)) {
				// Key elements
				key = true;
				break;
			} else {
				// Bind the parameter
				if (argv != Datum.NIL) {
					frame.bind((LispSymbol)param ,evalArgument(argv, caller));
					argv = argv.getCdr();
				} else {
					throw new IllegalArgumentException("Too few arguments in function " + this);
				}
			}
		}

		// Optional elements
		if (optional) {
			while (params != Datum.NIL) {
				final Datum param = params.getCar();
				params = params.getCdr();
				if (restSymbol.equals(param)) {
					// Rest elements
					rest = true;
					break;
				} 
				else if (keySymbol.equals(param)) {
					// Key elements
					key = true;
					break;
				} else {
					// Bind the optional parameter
					final Pair slot = (Pair)param;
					final Datum varVal;
					if (argv != Datum.NIL) {
						varVal = evalArgument(argv, caller);
						argv = argv.getCdr();
					} else {
						// Use the default value
						final Pair initWith = slot.getCdr();
						// A missing optional argument takes the second element of its slot,
						// evaluated in the frame. For example, with (b (+ a 1)) and a bound to 2,
						// b becomes 3.
						varVal = initWith.getCar().evaluate(frame);					
					}
					frame.bind((LispSymbol)slot.getCar(), varVal);
				}
			}
		}

		// Rest elements
		Pair restPack = Datum.NIL;
		if (rest) {
			final LispSymbol restVar = (LispSymbol)params.getCar();
			params = params.getCdr();
			// The list starts with one placeholder and each value goes to its head. After the
			// in-place reverse the placeholder comes first and getCdr drops it, so arguments a b
			// give (a b).
			restPack = new Cons(Datum.NIL);
			for (; argv != Datum.NIL; argv = argv.getCdr()) {
				final Datum val = evalArgument(argv, caller);
				restPack.addFirst(val);
			}
			restPack = ((Pair)restPack.reverse()).getCdr();
			frame.bind(restVar, restPack);
			// Only a keySymbol may follow the rest variable; anything else is rejected.
			if (params != Datum.NIL && keySymbol.equals(params.getCar())) {
				// Key elements
				key = true;
				params = params.getCdr();
			} else if (params != Datum.NIL) {
				throw new IllegalArgumentException("Invalid lambda list.");
			}
		}
		
		// Key elements
		if (key) {
			final Hashtable keyParams = new Hashtable();
			final Pair keyArgv;
			// With a rest variable, key/value pairs are read from the already evaluated rest list.
			// For that reason they are evaluated again with a null environment rather than the
			// caller's.
			if (rest) {
				keyArgv = restPack;
			} else {
				keyArgv = argv;
			}
			boolean allowOtherKeys = false;
			final Pair keyIt = params;
			while (params != Datum.NIL) {
				final Datum param = params.getCar();
				// Keys listed after allowOtherKeysSymbol are not collected in this loop.
				if (param.equals(allowOtherKeysSymbol)) {
					// Allow other keys
					allowOtherKeys = true;
					break;
				} else {
					final Pair slot = (Pair)param;
					final LispSymbol keyVar = (LispSymbol)slot.getCar();
					keyParams.put(keyVar.getName(), keyVar);
				}
				params = params.getCdr();
			}
			// Arguments are read as keyword/value pairs. Binding a key replaces its table entry
			// with NIL to mark it as given, so a key passed twice keeps its first value: :x 1 :x 2
			// binds x to 1.
			for (argv = keyArgv; argv != Datum.NIL;) {
				final Keyword keyword = (Keyword)evalArgument(argv, null);
				argv = argv.getCdr();
				final LispSymbol var = (LispSymbol)keyParams.get(keyword.getName());
				if (var == null && !allowOtherKeys) {
					throw new IllegalArgumentException("Invalid key: " + keyword + " " + this);
				}
				final Datum value = evalArgument(argv, rest ? null : caller);
				argv = argv.getCdr();
				if (var != null && var != Datum.NIL) {
					keyParams.put(var.getName(), Datum.NIL);
					frame.bind(var, value);
				}
			}
			// Each key whose table entry is still not NIL was not supplied, and its default form
			// is evaluated in the frame.
			params = keyIt;
			while (params != Datum.NIL) {
				final Datum param = params.getCar();
				params = params.getCdr();
				if (!param.equals(allowOtherKeysSymbol)) {
					final Pair slot =
						(Pair)param; 
					final LispSymbol keyVar = (LispSymbol)slot.getCar();
					if (keyParams.get(keyVar.getName()) != Datum.NIL) {
						// Keyword parameter
						final Pair initWith = slot.getCdr();
						frame.bind(keyVar, initWith.getCar().evaluate(frame));
					}
				}
			}
		}
		
		// Too many arguments
		if (argv != Datum.NIL) {
			// Leftover forms remain only when no rest or key section consumed them.
			throw new IllegalArgumentException("Too many arguments in function " + this);
		}
		
		// Execute the body
		Datum res = Datum.NIL;
		// Body forms run in order and the last value is returned; an empty body returns NIL.
		params = body;
		while (params != Datum.NIL) {
			res = params.getCar().evaluate(frame);
			params = params.getCdr();
		}
		
		return res;
	}

}
