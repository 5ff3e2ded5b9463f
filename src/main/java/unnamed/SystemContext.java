package unnamed;

public final class SystemContext extends BindingTable   {

    private ObjectRegistry scope;
    /**
     * Child environments are plain BindingTables whose parent is this context. This context is
     * always the root.
     */
    public final Environment child() {return new BindingTable(this);}
    public final Environment getParent() {return null;}
    protected final ObjectRegistry getStore() {return scope;}
    public final void setRegistry(ObjectRegistry scope) {
        this.scope = scope;
    }

    // This is declared here to reject any attempt to set the parent.
    public final void setParent(Environment newValue)
    {
        throw new IllegalStateException("Can't set parent of System Context.");
    }

    // This is declared here to catch attempts to store values in the
    // SystemContext.
    public final LispSymbol assignBinding(LispSymbol symbol, Datum value)
    {
        throw new IllegalStateException("Can't set value in SystemContext.");
    }

    // This is declared here to catch attempts to store functions in the
    // SystemContext.
    public final LispSymbol addFunction(LispSymbol symbol, Procedure value)
    {
        throw new IllegalStateException("Can't set function in SystemContext.");
    }

    public final void defineFunction(String name, Procedure func)
    {
        // Goes through the superclass, because this class's own addFunction always throws.
        super.defineFunction(Names.intern(name), func);
    }

    public final void setAlias(String name, String alias)
    {
        // The function found under name is bound under alias as well.
        defineFunction(alias, findFunction(Names.intern(name)));
    }
    public final void defineQualifiedFunction(String name, Procedure func)
    {
        // Binds under the setf form of the interned name (setf%name).
        super.defineFunction(Environment.setfName(Names.intern(name)), func);
    }

    public SystemContext() {
        super((Environment)null);
    }
}
