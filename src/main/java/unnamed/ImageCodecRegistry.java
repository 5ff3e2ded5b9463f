/*
 * Maps MIME types and file extensions to image codecs; the tables are filled once, in the static
 * initializer. The default codec registers first. The JPEG and GIF codecs are added only if the
 * default did not already claim those MIME types. A later registration overwrites any key it
 * shares with an earlier one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ImageCodecRegistry
{
    private static final ImageCodec defaultCodec = new DefaultImageCodec();
    private static final Hashtable mimeTypeMap;
    private static final Hashtable extensionMap;

    static
    {
        // unused tables
        new Hashtable();
        new Hashtable();

        mimeTypeMap = new Hashtable();
        extensionMap = new Hashtable();

        // codec for unknown image types
        register(defaultCodec);

        // replace by built-in decoders if possible
        if (!mimeTypeMap.containsKey("image/jpeg"))
            register(new JpegCodec());
        if (!mimeTypeMap.containsKey("image/gif"))
            register(new GifDecoder());
    }

    private ImageCodecRegistry()
    {
    }

    /**
     * The codec is mapped from each MIME type of getMimeTypes and each extension of getExtensions.
     */
    private static void register(ImageCodec codec)
    {
        Enumeration e = codec.getMimeTypes();

        while (e.hasMoreElements())
        {
            String mimeType = (String)e.nextElement();
            mimeTypeMap.put(mimeType, codec);
        }

        e = codec.getExtensions();

        while (e.hasMoreElements())
        {
            String extension = (String)e.nextElement();
            extensionMap.put(extension, codec);
        }
    }

    public static String[] getSupportedTypes()
    {
        String[] types = new String[mimeTypeMap.size()];
        int index = 0;
        // Returns a snapshot of the registered MIME types in the Hashtable's enumeration order,
        // which is unspecified.
        Enumeration e = mimeTypeMap.keys();

        while (e.hasMoreElements())
            types[index++] = (String)e.nextElement();

        return types;
    }

    public static ImageCodec getCodec(String extension)
    {
        ImageCodec codec = (ImageCodec)extensionMap.get(extension);

        // A known extension yields codec.copy() of the registered codec; an unknown extension
        // yields the shared default codec itself. A null extension makes Hashtable.get throw
        // NullPointerException.
        return codec != null ? codec.copy() : defaultCodec;
    }
}
