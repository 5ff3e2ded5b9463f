/*
 * Converts strings to and from base64 over their UTF-8 bytes with '=' padding: encode turns each 3
 * bytes into 4 characters, and decode gathers 6 bits per character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 4648) of the UTF-8 bytes of a string.
 */
public final class Encoder {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Encoder() {
	}

	public static String encode(String s) {
		byte[] data;
		try {
			data = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
		// The output length is exact, 4 characters for each started group of 3 bytes, so 5 bytes
		// give 8 characters.
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET.charAt(n >> 18 & 63)).append(ALPHABET.charAt(n >> 12 & 63));
			// Missing trailing bytes read as zero and their slots become '='. For "M" (77), the
			// first two indices are 19 and 16, which gives "TQ==".
			out.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
			out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
		}
		return out.toString();
	}

	/** Whitespace is skipped; '=' ends the data; any other character outside the alphabet throws. */
	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0, count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') {
				break;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
					continue;
				}
				throw new IllegalArgumentException("Invalid base64 character: " + c);
			}
			// Four characters make 24 bits; write keeps only the low byte of each shifted value.
			bits = bits << 6 | v;
			if (++count == 4) {
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = count = 0;
			}
		}
		if (count == 1) {
			throw new IllegalArgumentException("Truncated base64 data");
		} else if (count == 2) {
			out.write(bits >> 4);
		} else if (count == 3) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
