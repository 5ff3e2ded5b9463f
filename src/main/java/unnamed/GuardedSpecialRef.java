package unnamed;

/**
 * A special form that checks the API invocation permission before each call.
 */
public final class GuardedSpecialRef extends SpecialRef {
    public GuardedSpecialRef(String name, BuiltinBase proxy) {
        super(name, 16, proxy);
    }

    protected final Datum invoke(Pair form, Environment parentScope,
            Environment topScope) {
        // The permission check runs on every invocation, before the macro body.
        SecurityPolicy.checkPermission("com.solvarex.mobin.script.ScriptEngine.api.invoke",
            this);
        // The form runs only after checkPermission returns, so anything it throws leaves the form
        // unrun.
        return super.invoke(form, parentScope, topScope);
    }
}
