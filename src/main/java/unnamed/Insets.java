/*
 * Parses one to four integers, treating commas as spaces and skipping empty pieces, and fills
 * missing sides CSS-style. A fifth number or no number at all throws.
 */
package unnamed;

/**
 * Box insets, written CSS-style as 1 to 4 integers (top, right, bottom, left), space or comma
 * separated.
 */
public final class Insets {
    public int top, right, bottom, left;

    public Insets(String text) {
        String[] parts = NinePatchImage.split(text.trim().replace(',', ' '), ' ');
        int[] v = new int[4];
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                if (n == 4) {
                    throw new IllegalArgumentException("Invalid insets (" + text + ")");
                }
                v[n++] = Attribute.parseInt(parts[i]);
            }
        }
        if (n == 0) {
            throw new IllegalArgumentException("Invalid insets (" + text + ")");
        }
        top = v[0];
        // Missing sides copy others: "4 8" gives 4 8 4 8, and "1 2 3" gives left 2, copied from
        // right.
        right = n > 1 ? v[1] : top;
        bottom = n > 2 ? v[2] : top;
        left = n > 3 ? v[3] : right;
    }

    public String toString() {
        return top + " " + right + " " + bottom + " " + left;
    }
}
