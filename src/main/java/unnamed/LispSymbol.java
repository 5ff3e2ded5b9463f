package unnamed;

/**
 * A symbol: a name interned in Names. The interface also holds the quote and unquote markers.
 */
public interface LispSymbol
	extends Datum
{
	/**
	 * These four symbols are created once, when the interface is first initialised, and every user
	 * shares them.
	 */
	public static final LispSymbol COMMA  = Names.intern("comma");
	/**
	 * As interface constants, these run Names.intern when LispSymbol is first initialised, before
	 * any code can read them.
	 */
	public static final LispSymbol COMMA_AT = Names.intern("comma-at");
	public static final LispSymbol QUOTE  = Names.intern("quote");
	public static final LispSymbol BACKQUOTE = Names.intern("backquote");

	/**
	 * @return <code>true</code> for constants (keywords, nil, t), which evaluate to themselves
	 */
	boolean isConstant();

	/**
	 * Returns the name of the symbol.
	 *
	 * @return the symbol's name
	 */
	String getName();
}
