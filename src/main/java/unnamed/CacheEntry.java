/*
 * Loads an ad description from a URL and flattens it into parallel lists while the XML parser
 * calls back into it. Each ad element bumps a counter and may add a key, media elements add image
 * sources or texts by content type, and link elements add URLs. When an ad closes, links is padded
 * so it holds one entry per ad. expires is then filled from the HTTP cache for that URL.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class CacheEntry extends NoOpListener {
    private int adCount = 0;
    public Vector adKeys = new Vector(1, 1);
    public Vector imageUrls = new Vector(1, 1);
    public Vector texts = new Vector(1, 1);
    public Vector links = new Vector(1, 1);
    public long expires = 0L;

    /**
     * Any failure, including the IOException that wraps a parse error, leaves the constructor as
     * thrown, checked or not, so no half-filled entry is returned.
     */
    public CacheEntry(String url) throws EOFException {
        try {
            InputStream stream;
            try {
                stream = ResourceLoader.openInput(url);
                try {
                    // The stream is closed in the finally block even when parsing throws. The
                    // expiry is set only after a successful parse.
                    new XmlParser().parse(stream, this);
                    expires = HttpCache.getExpiration(new ParsedUrl(url));
                    return;
                } finally {
                    stream.close();
                }
            } catch (ScriptParseException xpe) {
                throw new IOException("XML parsing error (" + xpe.getMessage() +
                        ")");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void onStartTag(String entry, IndexedStringMap attrs) {
        if (entry.equals("ad")) {
            String key;
            // Ads without a key attribute still count, so adKeys can be shorter than the number of
            // ads.
            if ((key = attrs.getValue("key")) != null)
                adKeys.addElement(key);
            adCount++;
        } else if (entry.equals("media")) {
            String type;
            if ((type = attrs.getValue("content-type")) == null)
                return;
            // Media with any other content type adds nothing.
            if (type.startsWith("image/"))
                imageUrls.addElement(attrs.getValue("src"));
            if (type.startsWith("text/"))
                texts.addElement(attrs.getValue("text"));
        } else if (entry.equals("link"))
            links.addElement(attrs.getValue("url"));
    }

    public final void onEndTag(String entry) {
        if (entry.equals("ad")) {
            // Pads with "" when the ad had no link; for two ads where only the first has one,
            // links ends as [url, ""].
            if (links.size() < adCount)
                links.addElement("");
        }
    }

    // Rethrows checked exceptions that the constructor's signature does not declare.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
