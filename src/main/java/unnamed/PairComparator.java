/*
 * Adapts a Lisp "less than" predicate, optionally with a key function, to a three-way Comparator.
 * Values are placed into shared argument lists, which are overwritten on every call.
 */
package unnamed;

final class PairComparator implements Comparator {
	private final Pair keyArgs;
	private final Procedure key;
	private final Environment context;
	private final Pair predicateArgs;
	private final Procedure predicate;

	PairComparator(Pair keyArgs, Procedure key,
			Environment context, Pair predicateArgs, Procedure predicate) {
		this.keyArgs = keyArgs;
		this.key = key;
		this.context = context;
		this.predicateArgs = predicateArgs;
		this.predicate = predicate;
	}

	/**
	 * Calls the predicate up to twice: pred(a,b) gives -1, pred(b,a) gives 1, and otherwise 0. The
	 * key function runs twice per comparison, once for each item.
	 */
	public final int compare(Object a, Object b) {
		Datum left = (Datum) a;
		Datum right = (Datum) b;
		// With a key function, slot 1 receives each item and the result replaces it as the sort
		// key.
		if (keyArgs != null) {
			keyArgs.setAt(1, left);
			left = key.applyToValues(keyArgs, context);
			keyArgs.setAt(1, right);
			right = key.applyToValues(keyArgs, context);
		}
		predicateArgs.setAt(1, left);
		predicateArgs.setAt(2, right);
		if (predicate.applyToValues(predicateArgs, context) != BuiltinBase.NIL)
			return -1;
		predicateArgs.setAt(1, right);
		predicateArgs.setAt(2, left);
		if (predicate.applyToValues(predicateArgs, context) != BuiltinBase.NIL)
			return 1;
		return 0;
	}
}
