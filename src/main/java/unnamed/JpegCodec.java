/*
 * Decodes baseline JPEG bytes into an RGB Image. decodeBytes walks the marker segments and keeps
 * the tables and frame layout in instance fields. Each scan entropy-decodes 8x8 blocks,
 * dequantises them and writes their inverse DCT into one byte plane per component. toRgb then
 * upsamples the planes and converts them to opaque ARGB. Because all state lives in fields, an
 * instance decodes one image at a time, and copy hands out a fresh instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG decoder: sequential huffman scans, grayscale or YCbCr with any sampling
 * (4:4:4, 4:2:2, 4:2:0...), restart markers, integer IDCT. Progressive and arithmetic-coded
 * images are refused.
 */
public final class JpegCodec extends ImageCodec {

    /**
     * Maps the k-th coefficient in zigzag file order to its row-major index (row * 8 + column) in
     * the block.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

    /** COS[x * 8 + u] = C(u) * cos((2x + 1) * u * pi / 16), scaled by 4096. */
    private static final int[] COS = new int[64];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                double c = Math.cos((2 * x + 1) * u * Math.PI / 16);
                COS[x * 8 + u] = (int) Math.floor((u == 0 ? c * Math.sqrt(0.5) : c) * 4096 + 0.5);
            }
        }
    }

    private byte[] data;
    private int pos, end;
    private int bitBuffer, bitCount;

    private final int[][] quant = new int[4][];
    /** Huffman tables 0-3 DC, 4-7 AC: largest code per length, value offset per length, values. */
    private final int[][] maxCode = new int[8][], valOffset = new int[8][];
    private final byte[][] huffVal = new byte[8][];

    /**
     * hMax and vMax are the largest sampling factors, and mcusX by mcusY MCUs cover the image.
     */
    private int width, height, count, hMax, vMax, mcusX, mcusY, restartInterval;
    private int[] compId, compH, compV, compQ, compDc, compAc, pred, planeWidth;
    private byte[][] planes;
    private final int[] block = new int[64], work = new int[64];

    public final Enumeration getMimeTypes() {
        Vector v = new Vector(1);
        v.addElement("image/jpeg");
        return v.elements();
    }

    public final Enumeration getExtensions() {
        Vector v = new Vector(2);
        v.addElement("jpg");
        v.addElement("jpeg");
        return v.elements();
    }

    public final ImageCodec copy() {
        return new JpegCodec();
    }

    public final Image decodeBytes(byte[] bytes, int offset, int length) {
        data = bytes;
        pos = offset;
        end = offset + length;
        if (u16() != 0xFFD8) {
            throw new IllegalArgumentException("Not a JPEG image");
        }
        while (pos < end) {
            if ((data[pos++] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = u8();
            if (marker == 0xD9) {
                break;
            }
            // Fill bytes, stuffed zeros and restart markers carry no length. For a fill byte, pos
            // steps back so that the byte is read again as a marker prefix.
            if (marker == 0xFF || marker == 0x00 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                if (marker == 0xFF) pos--;
                continue;
            }
            // pos is read before u16 advances it, so segmentEnd counts from the length field,
            // whose value includes its own two bytes.
            int segmentEnd = pos + u16();
            if (marker == 0xC0 || marker == 0xC1) {
                readFrame();
            } else if (marker == 0xC4) {
                while (pos < segmentEnd) readHuffmanTable();
            } else if (marker == 0xDB) {
                while (pos < segmentEnd) readQuantTable();
            } else if (marker == 0xDD) {
                restartInterval = u16();
            } else if (marker == 0xDA) {
                // A scan leaves pos at the end of its entropy-coded data, past the header, so pos
                // must not be reset to segmentEnd.
                readScan();
                continue;
            } else if (marker >= 0xC2 && marker <= 0xCF) {
                throw new IllegalArgumentException("Unsupported JPEG type");
            }
            pos = segmentEnd;
        }
        if (planes == null) {
            throw new IllegalArgumentException("Image decode error");
        }
        return Image.createRGBImage(toRgb(), width, height, false);
    }

    private int u8() {
        if (pos >= end) throw new IllegalArgumentException("Image decode error");
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return (u8() << 8) | u8();
    }

    private void readFrame() {
        if (u8() != 8) throw new IllegalArgumentException("Unsupported JPEG precision");
        height = u16();
        width = u16();
        count = u8();
        if (width == 0 || height == 0 || (count != 1 && count != 3)) {
            throw new IllegalArgumentException("Unsupported JPEG type");
        }
        compId = new int[count]; compH = new int[count]; compV = new int[count]; compQ = new int[count];
        compDc = new int[count]; compAc = new int[count]; pred = new int[count]; planeWidth = new int[count];
        hMax = vMax = 1;
        for (int i = 0; i < count; i++) {
            compId[i] = u8();
            // The high nibble is the horizontal sampling factor and the low nibble the vertical
            // one; a zero factor is raised to 1.
            int hv = u8();
            compH[i] = Math.max(1, hv >> 4);
            compV[i] = Math.max(1, hv & 15);
            compQ[i] = u8() & 3;
            hMax = Math.max(hMax, compH[i]);
            vMax = Math.max(vMax, compV[i]);
        }
        // An MCU spans 8 * hMax by 8 * vMax pixels, rounded up, so width 100 with hMax 2 gives 7
        // MCUs across.
        mcusX = (width + 8 * hMax - 1) / (8 * hMax);
        mcusY = (height + 8 * vMax - 1) / (8 * vMax);
        planes = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Planes cover whole MCUs and can exceed the image: with 7 MCUs across, h = 2 gives
            // width 112 and h = 1 gives 56.
            planeWidth[i] = mcusX * compH[i] * 8;
            planes[i] = new byte[planeWidth[i] * mcusY * compV[i] * 8];
        }
    }

    private void readHuffmanTable() {
        int tcth = u8();
        // DC tables (class 0) take slots 0-3, and AC tables (class 1) take slots 4-7.
        int t = ((tcth >> 4) & 1) * 4 + (tcth & 3);
        int[] bits = new int[17];
        int total = 0;
        for (int i = 1; i <= 16; i++) total += bits[i] = u8();
        byte[] vals = new byte[total];
        for (int i = 0; i < total; i++) vals[i] = (byte) u8();
        int[] max = new int[17], off = new int[17];
        int code = 0, k = 0;
        // Builds canonical codes, where the first code of each length is one past the previous
        // length's last code, doubled. With no 1-bit codes and bits[2] = 2, length 2 gets codes 0
        // and 1, max 1 and offset 0. Empty lengths get max -1.
        for (int len = 1; len <= 16; len++) {
            off[len] = k - code;
            code += bits[len];
            k += bits[len];
            max[len] = bits[len] != 0 ? code - 1 : -1;
            code <<= 1;
        }
        maxCode[t] = max;
        valOffset[t] = off;
        huffVal[t] = vals;
    }

    private void readQuantTable() {
        int pqtq = u8();
        int[] q = new int[64];
        // A nonzero precision nibble means the entries are 16-bit.
        for (int i = 0; i < 64; i++) q[i] = (pqtq >> 4) != 0 ? u16() : u8();
        quant[pqtq & 3] = q;
    }

    private void readScan() {
        if (planes == null) throw new IllegalArgumentException("Image decode error");
        int n = u8();
        int[] comps = new int[n];
        for (int i = 0; i < n; i++) {
            int id = u8(), tables = u8();
            int c = 0;
            while (c < count - 1 && compId[c] != id) c++;
            comps[i] = c;
            compDc[c] = tables >> 4 & 3;
            compAc[c] = 4 + (tables & 3);
            pred[c] = 0;
        }
        pos += 3;
        bitCount = 0;
        int c0 = comps[0];
        // A single-component scan codes that component's blocks one by one, not in MCUs.
        int unitsX = n > 1 ? mcusX : (((width * compH[c0] + hMax - 1) / hMax) + 7) / 8;
        int unitsY = n > 1 ? mcusY : (((height * compV[c0] + vMax - 1) / vMax) + 7) / 8;
        int todo = restartInterval;
        for (int my = 0; my < unitsY; my++) {
            for (int mx = 0; mx < unitsX; mx++) {
                if (restartInterval != 0 && todo-- == 0) {
                    restart();
                    todo = restartInterval - 1;
                    // Each restart resets the DC predictors of all components.
                    for (int i = 0; i < count; i++) pred[i] = 0;
                }
                for (int i = 0; i < n; i++) {
                    int c = comps[i];
                    // In an interleaved scan each component codes h by v blocks per MCU; a scan
                    // with one component codes one block per unit.
                    int h = n > 1 ? compH[c] : 1, v = n > 1 ? compV[c] : 1;
                    for (int by = 0; by < v; by++) {
                        for (int bx = 0; bx < h; bx++) {
                            decodeBlock(c);
                            idct(planes[c], ((my * v + by) * 8) * planeWidth[c] + (mx * h + bx) * 8, planeWidth[c]);
                        }
                    }
                }
            }
        }
    }

    /** Skips to just past the next RSTn marker. */
    private void restart() {
        // Leftover bits of the current byte are dropped at a restart.
        bitCount = 0;
        while (pos + 1 < end && !((data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xF8) == 0xD0)) pos++;
        // Steps over the 2 marker bytes. If no marker was found, pos lands past end, after which
        // bit() yields only zeros.
        pos += 2;
    }

    private int bit() {
        if (bitCount == 0) {
            int b = 0;
            if (pos < end) {
                b = data[pos] & 0xFF;
                if (b != 0xFF) {
                    pos++;
                } else if (pos + 1 < end && data[pos + 1] == 0) {
                    pos += 2;
                } else {
                    b = 0; // a marker: the scan data ended early, read zeros
                }
            }
            bitBuffer = b;
            bitCount = 8;
        }
        return (bitBuffer >> --bitCount) & 1;
    }

    private int receiveExtend(int s) {
        int v = 0;
        for (int i = 0; i < s; i++) v = (v << 1) | bit();
        // Maps an s-bit magnitude to its signed value, where a leading 0 bit means negative: for s
        // = 3 and bits 010, this gives 2 - 8 + 1 = -5.
        return v < (1 << (s - 1)) ? v - (1 << s) + 1 : v;
    }

    private int decodeHuffman(int t) {
        int[] max = maxCode[t];
        if (max == null) throw new IllegalArgumentException("Image decode error");
        int code = bit(), len = 1;
        // Reads one more bit while the code exceeds the largest code of its length; a max of -1
        // forces a longer read. More than 16 bits is a bad stream.
        while (code > max[len]) {
            code = (code << 1) | bit();
            if (++len > 16) throw new IllegalArgumentException("Image decode error");
        }
        return huffVal[t][code + valOffset[t][len]] & 0xFF;
    }

    private void decodeBlock(int c) {
        int[] q = quant[compQ[c]];
        if (q == null) throw new IllegalArgumentException("Image decode error");
        for (int i = 0; i < 64; i++) block[i] = 0;
        int s = decodeHuffman(compDc[c]);
        // DC is coded as a difference from the previous block of the same component.
        pred[c] += s == 0 ? 0 : receiveExtend(s);
        block[0] = pred[c] * q[0];
        for (int k = 1; k < 64; k++) {
            int rs = decodeHuffman(compAc[c]);
            s = rs & 15;
            if (s == 0) {
                // A value of 0 ends the block, leaving the rest zero. 0xF0 skips 16 zeros: 15 here
                // plus the loop's increment.
                if (rs != 0xF0) break;
                k += 15;
                continue;
            }
            // The high nibble is the run of zeros before this coefficient.
            k += rs >> 4;
            if (k > 63) break;
            // q is stored in zigzag order like k, and the product lands at its natural position.
            block[ZIGZAG[k]] = receiveExtend(s) * q[k];
        }
    }

    /** Separable integer IDCT of block into out (level shifted and clamped). */
    private void idct(byte[] out, int offset, int stride) {
        int[] b = block, w = work;
        for (int v = 0; v < 64; v += 8) {
            boolean acZero = true;
            // If a row has no AC terms, each output of that row is the DC times COS[0], since all
            // u = 0 entries are equal.
            for (int u = 1; u < 8 && acZero; u++) acZero = b[v + u] == 0;
            for (int x = 0; x < 8; x++) {
                int sum = 0;
                if (acZero) {
                    sum = b[v] * COS[0];
                } else {
                    for (int u = 0; u < 8; u++) sum += b[v + u] * COS[x * 8 + u];
                }
                // COS carries a 2^12 scale. Shifting by 8 keeps 4 extra bits for the column pass,
                // and + 128 rounds.
                w[v + x] = (sum + 128) >> 8;
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int sum = 0;
                for (int v = 0; v < 8; v++) sum += w[v * 8 + x] * COS[y * 8 + v];
                // The sum now carries 2^16 and the 2D IDCT's factor of 4. >> 18 removes both, 1 <<
                // 17 rounds, and + 128 undoes the level shift before clamping.
                int p = ((sum + (1 << 17)) >> 18) + 128;
                out[offset + y * stride + x] = (byte) (p < 0 ? 0 : p > 255 ? 255 : p);
            }
        }
    }

    private int[] toRgb() {
        int[] rgb = App.allocate(width * height);
        for (int y = 0, i = 0; y < height; y++) {
            // Nearest-neighbour upsampling: for 4:2:0 chroma (v 1, vMax 2), image row 5 reads
            // chroma row 2.
            int row0 = (y * compV[0] / vMax) * planeWidth[0];
            int row1 = count == 3 ? (y * compV[1] / vMax) * planeWidth[1] : 0;
            int row2 = count == 3 ? (y * compV[2] / vMax) * planeWidth[2] : 0;
            for (int x = 0; x < width; x++, i++) {
                int l = planes[0][row0 + x * compH[0] / hMax] & 0xFF;
                if (count == 1) {
                    rgb[i] = 0xFF000000 | l * 0x010101;
                    continue;
                }
                int cb = (planes[1][row1 + x * compH[1] / hMax] & 0xFF) - 128;
                int cr = (planes[2][row2 + x * compH[2] / hMax] & 0xFF) - 128;
                // YCbCr to RGB in fixed point with 16 fractional bits; adding 32768 rounds to
                // nearest before the shift.
                int r = l + ((91881 * cr + 32768) >> 16);
                int g = l - ((22554 * cb + 46802 * cr + 32768) >> 16);
                int b = l + ((116130 * cb + 32768) >> 16);
                r = r < 0 ? 0 : r > 255 ? 255 : r;
                g = g < 0 ? 0 : g > 255 ? 255 : g;
                b = b < 0 ? 0 : b > 255 ? 255 : b;
                rgb[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return rgb;
    }
}
