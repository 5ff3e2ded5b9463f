package unnamed;

public class NoOpListener {
	/**
	 * Errors are rethrown so parsing stops; every other event is ignored.
	 */
	public void onError(ScriptParseException e) throws ScriptParseException { throw e; }
	public void onWarning(String w) throws ScriptParseException { }

	public void onStart() { }
	public void onEnd() { }
	public void onValue(String url, IndexedStringMap v) throws ScriptParseException { }
	public void onMessage(String msg) throws ScriptParseException { }
}
