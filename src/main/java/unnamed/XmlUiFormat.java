/*
 * Loads xml-ui resources by parsing the stream with the environment's registry and wrapping the
 * result in a JavaObject; any other type name throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XmlUiFormat implements ExternalFormat {
	private static final String[] FORMATS = { "xml-ui" };
	public final String[] getFormatNames() { return XmlUiFormat.FORMATS; }
	public final Datum loadResource(String type, InputStream in, Environment env, boolean cacheRefs)
			throws IOException {
		if ("xml-ui".equals(type)) {
			Environment scope;
			scope = ScriptAttribute.scope;
			// The shared static scope is set to env for the parse and restored in the finally
			// block.
			ScriptAttribute.scope = env;
			try {
				return new JavaObject(RmsFileSystem.parse(in, env.getRegistry()));
			} catch (Exception e) {
				throw ErrorValue.wrap(e);
			} finally {
				ScriptAttribute.scope = scope;
			}
		} else {
			throw new IOException("Unknown format: " + type);
		}
	}
}
