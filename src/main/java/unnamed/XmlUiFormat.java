package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XmlUiFormat implements Handler {
	private static final String[] FORMATS = { "xml-ui" };
	public final String[] getFormats() { return XmlUiFormat.FORMATS; }
	public final Datum load(String type, InputStream in, Environment env, boolean cacheRefs)
			throws IOException {
		if ("xml-ui".equals(type)) {
			Handler scope;
			// Temporarily installs env as the global scope while parsing; the finally block
			// restores the previous scope even on failure.
			scope = ScriptTransition.scope;
			ScriptTransition.scope = env;
			try {
				return new JavaObject(RmsFileSystem.parse(in, env.getRegistry()));
			} catch (Exception e) {
				throw Condition.fromException(e);
			} finally {
				ScriptTransition.scope = scope;
			}
		} else {
			throw new IOException("Unknown format: " + type);
		}
	}
}
