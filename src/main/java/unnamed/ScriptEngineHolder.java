/*
 * Creates a ScriptEngine on the first call to getCached and returns that same instance on every
 * later call.
 */
package unnamed;

public final class ScriptEngineHolder
{
    private ScriptEngine cached = null;

    public final ScriptEngine getCached()
    {
        if (this.cached == null)
        {
            this.cached = new ScriptEngine((byte) 0);
        }

        return this.cached;
    }
}
