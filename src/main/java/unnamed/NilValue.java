/*
 * Stands for nil, acting at once as the empty list, void and a constant symbol. Reads and searches
 * return this same object, or an empty result such as count zero or a Java null value, while every
 * mutator throws IllegalArgumentException with message "nil". Evaluation and constant lookup also
 * yield the object itself.
 */
package unnamed;

/**
 * Representation of the single <b>nil</b> value, which is a combination
 * of both <b>"void"</b> and <b>"empty list"</b>.
 */
public final class NilValue implements ConstantSymbol, Pair, LispSymbol
{

	NilValue() {
	}

	public final boolean isConstant() {
		return true;
	}

	public final String getName() {
		return "nil";
	}

	public final Datum getConstantValue() {
		return this;
	}

	/**
	 * Equality is identity only, so two separate NilValue instances never compare equal.
	 */
	public final boolean equals(Object obj) {
		if (this != obj)
			return false;
		return true;
	}

	public final Datum evaluate(Environment eval) {
		return this;
	}

	/**
	 * Unlike getConstantValue and evaluate, which return this object, this yields Java null.
	 */
	public final Object getValue() {
		return null;
	}

	public final String toString() {
		return "nil";
	}

	public final int getCount() {
		return 0;
	}

	public final Sequence copy() {
		// A copy of nil is nil itself.
		return this;
	}

	public final Datum getCar() {
		return this;
	}

	/**
	 * Setting a car or cdr on nil has no meaning, so it fails instead of changing the shared
	 * value.
	 */
	public final Datum setCar(Datum value) {
		throw new IllegalArgumentException("nil");
	}

	/**
	 * Nil is its own cdr, so chains of getCdr or nthCdr stay at nil for any count.
	 */
	public final Pair getCdr() {
		return this;
	}

	public final Pair setCdr(Pair pair) {
		throw new IllegalArgumentException("nil");
	}

	public final Pair last(int count) {
		return this;
	}

	public final Pair nthCdr(int count) {
		return this;
	}

	/**
	 * Appending to the empty list returns the argument itself, not a copy.
	 */
	public final Pair appendList(Pair pair) {
		return pair;
	}

	public final Pair member(Datum item, Procedure key, Procedure test,
			Environment env) {
		return this;
	}

	public final Pair addFirst(Datum expr) {
		throw new IllegalArgumentException("nil");
	}

	public final Sequence reversedCopy() {
		return this;
	}

	public final Sequence reverse() {
		return this;
	}

	public final Sequence remove(Datum item, Procedure key, Procedure test,
			int start, int end, int count, Environment env) {
		return this;
	}

	public final Datum find(Datum item, Procedure key, Procedure test,
			int start, int end, Environment env) {
		return this;
	}

	public final Datum position(Datum item, Procedure key, Procedure test,
			int start, int end, Environment env) {
		return this;
	}

	public final Datum getAt(int index) {
		return this;
	}

	public final Datum setAt(int index, Datum value) {
		throw new IllegalArgumentException("nil");
	}

}
