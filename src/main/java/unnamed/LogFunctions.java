/*
 * Logging and statistics builtins picked by ref.offset. Offsets 0 and 2 evaluate their arguments
 * only, 1 and 3 log the joined text as a warning or an error, 4 records a stats event and 5
 * uploads stats. Every case returns NIL.
 */
package unnamed;

public final class LogFunctions extends BuiltinBase {
	protected final Datum apply(FunctionRef ref, Pair args, Environment context,
			Environment tail) throws ErrorValue {
		switch (ref.offset) {
		case 0: {
			// Arguments are evaluated but nothing is logged
			appendValues(new StringBuffer(), args, context);
			break;
		}
		case 1: {
			StringBuffer buf = new StringBuffer();
			// The exception of the last error argument, if any, goes along with the message.
			Exception e = appendValues(buf, args, context);
			Log.warn(buf.toString(), e);
			break;
		}
		case 2: {
			appendValues(new StringBuffer(), args, context);
			break;
		}
		case 3: {
			StringBuffer buf = new StringBuffer();
			Exception e = appendValues(buf, args, context);
			Log.error(buf.toString(), e);
			break;
		}
		case 4: {
			// The first argument names the event and the remaining arguments become its string
			// values.
			StatsLogger.logEventWithValues(asString(
					evaluateArg(args, context)).value,
					evaluateToStrings(args.getCdr(), context));
			break;
		}
		case 5: {
			return uploadStats();
		}
		default:
			throw undefinedFunction(ref);
		}
		return NIL;
	}

	/**
	 * An upload failure is logged rather than thrown, so the Lisp caller still gets NIL.
	 */
	private static final Datum uploadStats() {
		try {
			StatsLogger.upload();
		} catch (Exception e) {
			Log.error(e);
		}
		return NIL;
	}

	/**
	 * Converts each argument the same way appendValues does, but keeps each one as a separate
	 * array element.
	 */
	private static final String[] evaluateToStrings(Pair args,
			Environment context) throws ErrorValue {
		ObjectList result = new ObjectList();
		while (args != NIL) {
			Datum arg = evaluateArg(args, context);
			args = args.getCdr();
			if (arg instanceof LispString) {
				result.addKey(((LispString) arg).value);
			} else if (arg instanceof ErrorValue) {
				result.addKey(((ErrorValue) arg)
						.causeException().getMessage());
			} else {
				result.addKey(arg.toString());
			}
		}
		return (String[]) result.toArray(
				new String[result.items.size()]);
	}

	/**
	 * Strings are appended as raw text, errors as their cause's message, and other values by
	 * toString. With several error arguments only the last cause is returned.
	 */
	private static final Exception appendValues(StringBuffer buf,
			Pair args, Environment context) throws ErrorValue {
		Exception lastError = null;
		while (args != NIL) {
			Datum arg = evaluateArg(args, context);
			args = args.getCdr();
			if (arg instanceof LispString) {
				buf.append(((LispString) arg).value);
			} else if (arg instanceof ErrorValue) {
				lastError = ((ErrorValue) arg).causeException();
				buf.append(lastError.getMessage());
			} else {
				buf.append(arg.toString());
			}
		}
		return lastError;
	}
}
