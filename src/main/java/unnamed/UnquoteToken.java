package unnamed;

/**
 * A type for unquoting-related tokens.
 */
public interface UnquoteToken
	extends Datum
{
	/**
	 * These four tokens are created once, when the interface is first initialised, and every user
	 * shares them.
	 */
	public static final UnquoteToken COMMA  = Names.intern("comma");
	public static final UnquoteToken COMMA_AT = Names.intern("comma-at");
	public static final UnquoteToken QUOTE  = Names.intern("quote");
	public static final UnquoteToken BACKQUOTE = Names.intern("backquote");

	/**
	 * @return <code>true</code> for constants (keywords, nil, t), which evaluate to themselves
	 */
	boolean isConstant();

	/**
	 * Returns the name of the token.
	 *
	 * @return the token's name
	 */
	String getName();
}
