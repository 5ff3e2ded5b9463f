/*
 * Parse listener whose callbacks do nothing, except onError, which rethrows the exception it
 * receives.
 */
package unnamed;

public class NoOpListener {
	public void onError(ScriptParseException e) throws ScriptParseException { throw e; }
	public void onEndTag(String tag) throws ScriptParseException { }

	public void onStart() { }
	public void onEnd() { }
	public void onStartTag(String tag, IndexedStringMap attributes) throws ScriptParseException { }
	public void onText(String text) throws ScriptParseException { }
}
