/*
 * Caches fonts by file, style and size. It creates a screen font when the file names one of the
 * screen faces and a bitmap font otherwise. A bitmap font that fails to load falls back to the
 * default font; if that also fails, it falls back to the first screen face at the size nearest the
 * request. Whatever createFont returns is cached under the requested key, so a failed load is not
 * retried.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class FontCache
{
    private static final Hashtable fontCache = new Hashtable();
    private static int fontCount = 0;

    private FontCache()
    {
    }

    /**
    Clears the color caches of all cached bitmap fonts.
    */
    public static void clearAll()
    {
        // Only bitmap fonts hold a color cache; screen fonts are skipped.
        Enumeration e = fontCache.elements();

        while (e.hasMoreElements())
        {
            FontImpl font = (FontImpl)e.nextElement();

            if (font instanceof BitmapFont)
                ((BitmapFont)font).colorCache.clear();
        }
    }

    private static FontImpl createFont(String file, int style, int size)
    {
        String[] faces = ScreenFont.getFaces();

        if (ArrayUtil.indexOf(faces, file) != -1)
        {
            int face = ScreenFont.parseFace(file);

            fontCount++;
            return new ScreenFont(face, style, size);
        }
        try
        {
            fontCount++;
            return new BitmapFont(file, style, size);
        }
        catch (Exception e)
        {
            Log.error("Cannot load font " + file + " (" + size + ")", e);
            // Undoes the count for the font that failed to load.
            fontCount--;

            // if not default already
            if (!file.equals("default"))
            {
                FontImpl f = getFont("default", style, size);

                return f;
            }

            // pick the screen font size matching the requested size
            getFont(faces[0], style, Font.SIZE_SMALL).getHeight();
            int mediumSizeInPixels = getFont(faces[0], style, Font.SIZE_MEDIUM).getHeight();
            int largeSizeInPixels = getFont(faces[0], style, Font.SIZE_LARGE).getHeight();
            // Scales the size by 78/72 before comparing it with pixel heights. For example, size
            // 12 gives 936/72 = 13, which picks SMALL when the medium face is taller than 13
            // pixels.
            int desiredSize = (size * 78) / 72;
            int bestSize;

            if (desiredSize < mediumSizeInPixels)
                bestSize = Font.SIZE_SMALL;
            else if (desiredSize < largeSizeInPixels)
                bestSize = Font.SIZE_MEDIUM;
            else
                bestSize = Font.SIZE_LARGE;
            return getFont(faces[0], style, bestSize);
        }
    }

    public static FontImpl getFont(String file, int style, int size)
    {
        String key = file + "#" + style + "#" + size;
        FontImpl font = (FontImpl)fontCache.get(key);

        if (font == null)
        {
            font = createFont(file, style, size);
            fontCache.put(key, font);
        }
        return font;
    }
}
