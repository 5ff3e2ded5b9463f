/*
 * Lisp string wrapping a Java String; equality and hashing follow the text.
 */
package unnamed;

public final class LispString implements Sequence {
	public String value = "";

	public LispString(String value) {
		this.value = value;
	}

	/**
	 * The count is the number of UTF-16 chars.
	 */
	public final int getCount() { return value.length(); }
	public final Sequence copy() { return new LispString(this.value); }

	public final Datum evaluate(Environment scope) { return this; }
	public final boolean equals(Object obj) {
		if ((obj instanceof LispString) && ((LispString)obj).value.equals(this.value)) {
			return true;
		}
		return false;
	}

	public final Object getValue() {
		return value;
	}

	/**
	 * Prints in readable form: the text goes inside double quotes with each quote and backslash
	 * escaped, so a"b prints as "a\"b".
	 */
	public final String toString() {
		StringBuffer s = new StringBuffer();
		s.append('"');
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char f;
			if ((f = value.charAt(i)) == '"' || f == '\\') {
				s.append('\\');
			}
			s.append(f);
		}
		s.append('"');
		return s.toString();
	}

	public final int hashCode() { return value.hashCode(); }
}
