package unnamed;

/**
 * Binary prefix-code tree: zero is the 0 branch and one the 1 branch. Leaves hold a value.
 */
final class BitTree {
	private IntNode root = new IntNode();
	public static int lastValue = 0;

	public final boolean insert(int length, int value) {
		return insertAt(root, length, value);
	}

	/**
	 * Fills the 0 branch before the 1 branch, so each code gets the leftmost free slot of its
	 * length. Returns false when none is left.
	 */
	private boolean insertAt(IntNode node, int remaining, int value) {
		while (true) {
			if (remaining == 1) {
				if (node.zero == null) {
					node.zero = new IntNode(value);
					return true;
				}
				if (node.one == null) {
					node.one = new IntNode(value);
					return true;
				}
				return false;
			}
			if (node.zero != null) {
				if (!node.zero.hasValue) {
					if (insertAt(node.zero, remaining - 1, value))
						return true;
				}
				if (node.one == null) {
					IntNode fresh = new IntNode();
					node.one = fresh;
					node = fresh;
					remaining--;
					continue;
				}
				if (node.one.hasValue)
					return false;
				node = node.one;
				remaining--;
				continue;
			}
			IntNode fresh = new IntNode();
			node.zero = fresh;
			node = fresh;
			remaining--;
		}
	}

	/**
	 * buf.bitOffset is the bit offset within the byte at buf.bytePosition, and buf.remaining is
	 * reduced by the bytes consumed. The decoded value is left in lastValue.
	 */
	public final boolean decodeNext(IntBuffer buf) {
		IntNode node = root;
		int position = buf.bytePosition;
		int startPosition = buf.bytePosition;
		int bitsLeft = buf.bitOffset;
		int scan = buf.values[position++];
		// A 255 byte must be followed by padding 255s and a 0 stuffing byte
		if (scan == 255) {
			while (buf.values[position] == 255) {
				position++;
			}
			if (buf.values[position] != 0)
				return false;
			position++;
		}
		int window = scan << bitsLeft;
		while (true) {
			boolean restarted = false;
			if ((window & 128) != 0) {
				node = node.one;
			} else {
				node = node.zero;
			}
			bitsLeft++;
			// A missing branch restarts at the root and forces the next byte to be loaded.
			if (node == null) {
				node = root;
				bitsLeft = 8;
				restarted = true;
			}
			if (!restarted && node.hasValue) {
				buf.bitOffset = bitsLeft;
				// A code that ends on a byte boundary moves on to the next byte with offset 0.
				if (bitsLeft == 8) {
					buf.bytePosition = position;
					buf.bitOffset = 0;
				}
				buf.remaining -= buf.bytePosition - startPosition;
				lastValue = node.value;
				return true;
			}
			if (bitsLeft == 8) {
				bitsLeft = 0;
				buf.bytePosition = position;
				scan = buf.values[position++];
				if (scan == 255) {
					while (buf.values[position] == 255) {
						position++;
					}
					if (buf.values[position] != 0) {
						buf.remaining -= buf.bytePosition - startPosition;
						return false;
					}
					position++;
				}
				window = scan;
				continue;
			}
			if ((window <<= 1) == 123456789)
				return true;
		}
	}
}
