package unnamed;

/**
 * Fixed point mathematical routines.
 * Numbers in this library are treated as fixed-point, with 16 bits
 * for the fractional part and 16 bits for the integer part.
 *
 */
public final class FixedMath {
	private FixedMath() { }

	public static int abs(int v) { return v < 0 ? -v : v; }
	public static int min(int a, int b) { return a < b ? a : b; }
	public static int max(int a, int b) { return a > b ? a : b; }

	public static int clamp(int value, int a, int b) {
		return value < a ? a : value > b ? b : value;
	}

	public static int mod(int value, int n) {
		long r;

		// The result takes the sign of n, e.g. mod(-1, 8) = 7. The long product keeps r * n from
		// overflowing.
		if ((r = value % n) * n < 0)
			r += n;

		return (int) r;
	}

	/**
	 * Returns the exponent of the smallest power of two that is greater
	 * or equal to the given value.
	 */
	public static int log2Ceil(int value) {
		if (value <= 0) throw new ArithmeticException();

		int n;

		// For example, 5 gives 3, and 8 gives 3.
		for (n = 0; (1 << n) < value; n++);

		return n;
	}

	public static int cos(int angle) {
		// Angles are in 1/2048 of a turn, and the mask wraps any int into the table. Results are
		// 16.16, with 65536 meaning 1.
		return sinTable[angle & 0x7ff];
	}

	public static int sin(int angle) {
		// A quarter turn of 512 steps shifts the cosine onto the sine.
		return sinTable[(angle - 512) & 0x7ff];
	}

	public static int sqrt(int value) {
		if (value < 0) throw new ArithmeticException();

		// Shifting by 16 first keeps the result in 16.16, e.g. 4 << 16 gives 2 << 16.
		return (int) isqrt((long) value << 16);
	}

	private static long isqrt(long value) {
		long guess;
		long val;

		if (value == 0) return 0L;

		// Newton iteration, which stops once the guess stops moving or moves by one.
		for (guess = 1L;;) {
			val = value / guess;
			val += guess;
			val >>= 1;

			if (val == guess || val == guess + 1)
				return val;

			guess = val;
		}
	}

	private final static int[] sinTable;
	private final static int[] arcTable;

	static {
		sinTable = new int[0x800];
		sinTable[0] = 0x40000000;
		sinTable[1] = 0x3fffec43;
		for (int i = 2; i < 512; i++) {
			// Values are kept in 2.30. The shift by 29 multiplies by two, giving the recurrence 2
			// * t[1] * t[i - 1] - t[i - 2].
			sinTable[i] = (int) (((long) sinTable[1] * sinTable[i - 1] >> 29) -
			     sinTable[i - 2]);
		}

		sinTable[0x200] = 0;
		for (int i = 0; i < 512; i++) {
			sinTable[0x400 - i] = -sinTable[i];
		}

		for (int i = 1; i < 1024; i++) {
			sinTable[0x800 - i] = sinTable[i];
		}

		for (int i = 0; i < 0x800; i++) {
			// Rescales from 2.30 to 16.16.
			sinTable[i] >>= 14;
		}

		arcTable = new int[513];

		for (int i = 0; i <= 0x400; i++) {
			arcTable[0x100 + (sinTable[i] >> 8)] = i;
		}
	}
}
