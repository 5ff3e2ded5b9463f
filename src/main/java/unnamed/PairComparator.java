package unnamed;

final class PairComparator implements Comparator {
	private final Pair firstFilter;
	private final Procedure firstSorter;
	private final Environment context;
	private final Pair secondFilter;
	private final Procedure sorter;

	PairComparator(Pair firstFilter, Procedure firstSorter,
			Environment context, Pair secondFilter, Procedure sorter) {
		this.firstFilter = firstFilter;
		this.firstSorter = firstSorter;
		this.context = context;
		this.secondFilter = secondFilter;
		this.sorter = sorter;
	}

	/**
	 * The shared argument pairs are overwritten on every call, so two compares must not run at
	 * once.
	 */
	public final int compare(Object a, Object b) {
		Datum left = (Datum) a;
		Datum right = (Datum) b;
		// With a first filter, slot 1 receives each item and the result replaces it as the sort
		// key.
		if (firstFilter != null) {
			firstFilter.setAt(1, left);
			left = firstSorter.applyMacro(firstFilter, context);
			firstFilter.setAt(1, right);
			right = firstSorter.applyMacro(firstFilter, context);
		}
		secondFilter.setAt(1, left);
		secondFilter.setAt(2, right);
		// A non-NIL result means "less than". If neither order is less, the items are equal.
		if (sorter.applyMacro(secondFilter, context) != BuiltinBase.NIL)
			return -1;
		secondFilter.setAt(1, right);
		secondFilter.setAt(2, left);
		if (sorter.applyMacro(secondFilter, context) != BuiltinBase.NIL)
			return 1;
		return 0;
	}
}
