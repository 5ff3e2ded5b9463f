/*
 * Every Lisp value evaluates in a scope and exposes a Java value.
 */
package unnamed;

public interface Datum {
	NilValue NIL = (NilValue)Names.intern(new NilValue());
	LispSymbol T = Names.internConstant("t");

	Datum evaluate(Environment scope);
	Object getValue();
}
