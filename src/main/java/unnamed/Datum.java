package unnamed;

public interface Datum {
	/**
	 * Shared singletons; NIL is interned so comparisons by identity with NIL work.
	 */
	NilValue NIL = (NilValue)SymbolInterner.intern(new NilValue());
	QuoteMode T = SymbolInterner.internName("t");

	Datum evaluate(Environment scope);
	Object getValue();
}
