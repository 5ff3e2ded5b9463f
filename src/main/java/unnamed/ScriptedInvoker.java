package unnamed;

public final class ScriptedInvoker extends MacroForm {
    public ScriptedInvoker(String name, BuiltinBase proxy) {
        super(name, 16, proxy);
    }

    protected final LispObject invoke(ConsCell form, Scope parentScope,
            Scope topScope) {
        // The permission check runs on every invocation, before the macro body.
        ApiTracker.checkPermission("com.solvarex.mobin.script.ScriptEngine.api.invoke",
            this);
        return super.invoke(form, parentScope, topScope);
    }
}
