package unnamed;

import java.util.Hashtable;

/**
 * An environment that also holds function bindings.
 */
public class BindingTable
	extends StandardContext
{
	/** the function definitions (LispSymbol -> Procedure) */
	private Hashtable functions = new Hashtable();

	/**
	 * Creates a new environment linking to a (mandatory) parent environment.
	 *
	 * @param parent the link to the environment containing variable
	 *  bindings
	 */
	public BindingTable(Environment parent)
	{
		super(parent);
	}

	/**
	 * @see Environment#isGlobal
	 */
	protected final boolean isGlobal()
	{
		return true;
	}

	/**
	 * @see Environment#lookupFunction
	 */
	protected final Procedure lookupFunction(LispSymbol key)
	{
		// Returns null for a name with no function binding.
		return (Procedure)this.functions.get(key);
	}

	/**
	 * @see Environment#defineFunction
	 */
	protected final void defineFunction(LispSymbol key, Procedure function)
	{
		// A new definition replaces any earlier one under the same key.
		this.functions.put(key, function);
	}

	/**
	 * @see Environment#undefineFunction
	 */
	protected final void undefineFunction(LispSymbol key)
	{
		this.functions.remove(key);
	}

	/**
	 * @see Environment#setRegistry
	 */
	public void setRegistry(ObjectRegistry registry)
	{
		// The registry lives in the parent; this table keeps only function bindings.
		this.getParent().setRegistry(registry);
	}
}
