/*
 * Adds elapsed time toward a limit and, once it is reached, queues a CallbackTask built from this
 * timer, which carries the procedure and environment. Also holds helpers for 3x4 affine matrices
 * in 16.16 fixed point, stored row by row with the translation in elements 3, 7 and 11.
 */
package unnamed;

/**
 * Accumulates elapsed time and submits a callback task once the limit
 * is reached.
 *
 */
public final class FrameTimer implements Listener {
	/**
	 * Returns true while still counting; the call that reaches the limit queues the task and
	 * returns false.
	 */
	public final boolean tick(int delta) {
		count += delta;
		if (count >= limit) {
			TaskQueue.submit(new CallbackTask(this));
			return false;
		}
		return true;
	}

	FrameTimer(int limit, Procedure action, Environment env) {
		this.limit = limit;
		this.action = action;
		this.env = env;
		count = 0;
	}

	public FrameTimer() { }

	private int limit, count;
	Procedure action;

	Environment env;

	/** Initializes a 3x4 matrix with the given translation */
	public static void setTranslation(long[] mat, int x, int y, int z) {
		mat[0] = 65536L;
		mat[1] = 0L;
		mat[2] = 0L;
		mat[3] = x;
		mat[4] = 0L;
		mat[5] = 65536L;
		mat[6] = 0L;
		mat[7] = y;
		mat[8] = 0L;
		mat[9] = 0L;
		mat[10] = 65536L;
		mat[11] = z;
	}

	/**
	 * Replaces a with b times a, so b's transform applies after a's. Each product of two 16.16
	 * values is shifted right by 16: 65536 * 65536 >> 16 = 65536, that is 1.0.
	 */
	public static void multiply(long[] a, long[] b) {
		long t0 = b[0] * a[0] + b[1] * a[4] + b[2] * a[8] >> 16;
		long t1 = b[0] * a[1] + b[1] * a[5] + b[2] * a[9] >> 16;
		long t2 = b[0] * a[2] + b[1] * a[6] + b[2] * a[10] >> 16;
		long t3 = b[0] * a[3] + b[1] * a[7] + b[2] * a[11] >> 16;
		long t4 = b[4] * a[0] + b[5] * a[4] + b[6] * a[8] >> 16;
		long t5 = b[4] * a[1] + b[5] * a[5] + b[6] * a[9] >> 16;
		long t6 = b[4] * a[2] + b[5] * a[6] + b[6] * a[10] >> 16;
		long t7 = b[4] * a[3] + b[5] * a[7] + b[6] * a[11] >> 16;
		long t8 = b[8] * a[0] + b[9] * a[4] + b[10] * a[8] >> 16;
		long t9 = b[8] * a[1] + b[9] * a[5] + b[10] * a[9] >> 16;
		long t10 = b[8] * a[2] + b[9] * a[6] + b[10] * a[10] >> 16;
		long t11 = b[8] * a[3] + b[9] * a[7] + b[10] * a[11] >> 16;
		a[0] = t0;
		a[1] = t1;
		a[2] = t2;
		a[3] = t3 + b[3];
		a[4] = t4;
		a[5] = t5;
		a[6] = t6;
		a[7] = t7 + b[7];
		a[8] = t8;
		a[9] = t9;
		a[10] = t10;
		a[11] = t11 + b[11];
	}
}
