/*
 * A non-global environment that holds only variables: it finds no functions and reports no store,
 * and it throws IllegalStateException on any attempt to define or remove a function or to set a
 * registry.
 */
package unnamed;

public class StandardContext extends Environment
{
    protected StandardContext(Environment base) {
	super(base);
    }

    public final Environment createChild(Environment upper) {
        // With a caller environment the child is a CallFrame over both; without one it is another
        // StandardContext nested in this one.
        if(upper != null) {
	    return new CallFrame(this, upper);
        } else {
	    return new StandardContext(this);
        }
    }

    protected boolean isGlobal()
    {
        return false;
    }

    protected Procedure lookupFunction(LispSymbol t)
    {
			return null;
    }

    protected void defineFunction(LispSymbol t, Procedure function)
    {
        throw new IllegalStateException("StandardContext can't hold function.");
    }

    protected void undefineFunction(LispSymbol t)
    {
        throw new IllegalStateException("StandardContext can't hold function.");
    }
    
    protected ObjectRegistry getStore()
    {
        return null;
    }

    public void setRegistry(ObjectRegistry val)
    {
        throw new IllegalStateException("StandardContext can't hold registry.");
    }
}
