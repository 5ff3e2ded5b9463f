/*
 * Entry points for running Lisp. evaluateReader evaluates each parsed form in turn and returns the
 * Java value of the last result. evaluateString calls the named function with wrapped Java
 * arguments. In both, an ErrorValue is rethrown as the LispException it carries, and any other
 * exception is wrapped in a new LispException. The class also holds a nearest-neighbour RGB
 * scaler.
 */
package unnamed;

import java.io.Reader;

public final class ScriptEngine {
	private Environment environment;

	/**
	 * Only 100 (this environment) and 200 (its parent) are accepted.
	 */
	public final Environment getScope(int k) {
		switch (k) {
			case 100:
				return environment;

			case 200:
				return environment.getParent();

			default:
				throw new IllegalArgumentException("Invalid scope value.");
		}
	}

	public static Object evaluateReader(Reader reader, Environment scope) throws LispException {
		try {
			SExprParser p = new SExprParser(reader);
			Datum c;
			// When there are no forms, the result stays NIL.
			Datum result = Datum.NIL;
			try {
				while ((c = p.read()) != null) {
					result = c.evaluate(scope);
				}
			} finally {
				p.close(); // release input resource
			}
			return result.getValue();
		} catch (ErrorValue c) {
			throw (LispException)c.getValue();
		} catch (Exception e) {
			throw new LispException(e);
		}
	}

	public static Object evaluateString(String text, Object[] values, Environment scope) throws LispException {
		try {
			Cons args = new Cons(Names.intern(text));
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					args.addFirst(Environment.wrap(values[i]));
				}
				// Arguments are added at the head and then the list is reversed before evaluation.
				return args.reverse().evaluate(scope).getValue();
			} else {
				return args.evaluate(scope).getValue();
			}
		} catch (ErrorValue c) {
			throw (LispException)c.getValue();
		} catch (Exception e) {
			throw new LispException(e);
		}
	}

	public ScriptEngine(byte mode) {
		this.environment = new Builtins();
	}

	private ScriptEngine() {
	}

	public static void scaleRgb(int[] data, int width1, int height1, int[] target, int width2, int height2) {
		if (width2 == 0 || height2 == 0) {
			return;
		}

		// 16.16 fixed-point step per target pixel.
		int dx = (width1 << 16) / width2;
		// For example, scaling 4 pixels to 2 gives a step of 131072, so source columns 0 and 2 are
		// sampled.
		int dy = (height1 << 16) / height2;

		int sy = 0, off = 0;
		for (int y = 0; y < height2; y++) {
			int row = width1 * (sy >> 16); // offset in source
			int sx = 0;
			for (int x = 0; x < width2; x++) {
				target[off + x] = data[row + (sx >> 16)];
				sx += dx;
			}
			sy += dy;
			off += width2;
		}
	}
}
