package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A parser for an external format, used by <code>(load ... :external-format :x)</code> and for
 * HTTP replies.
 */
public interface ExternalFormat {
	/** @return the format names this parser handles */
	String[] getFormatNames();

	/**
	 * format names the parser to use when it handles several of getFormatNames.
	 */
	Datum loadResource(String format, InputStream in, Environment env, boolean print) throws IOException;
}
