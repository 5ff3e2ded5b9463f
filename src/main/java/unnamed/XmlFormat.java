/*
 * Parses an XML stream by running XmlParser with a SexpBuilder handler and returning the node left
 * on top of the handler's node stack. Only the two media type names it reports are accepted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Format handler for XML documents.
 */
public final class XmlFormat implements ExternalFormat {
	private static final String[] supportedNames = new String[] { "xml", "application/xml" };

	public Datum loadResource(String mediaType, InputStream stream, Environment environment, boolean handleConversion)
			throws IOException {
		if ("xml".equals(mediaType) || "application/xml".equals(mediaType)) {
			try {
				XmlParser parser = new XmlParser();
				SexpBuilder handler = new SexpBuilder();
				parser.parse(stream, handler);
				return (Pair) handler.nodes.pop();
			} catch (ScriptParseException spe) {
				throw ErrorValue.wrap(spe);
			}
		}
		// Any other media type, null included, ends here with an IOException.
		throw new IOException("Unknown format: " + mediaType);
	}

	public String[] getFormatNames() {
		return supportedNames;
	}
}
