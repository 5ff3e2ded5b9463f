package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implementation of the <i>flip</i> transition.
 */

public final class FlipTransition extends Transition {

  /**
   * The current rotation angle in the animation.
   */
  private int phase;

  /**
   * Temporary variables used in the {@link #paintContent(Graphics, int, int, int, int)} method.
   */
  private static final long[] matrix = new long[12];
  /**
   * These buffers are shared by all instances, so paintContent must not run on two transitions at once.
   */
  private static final int[] points = new int[12];
  private static final long[] transform = new long[12], tempMatrix = new long[12];

  /**
   * Creates a new transition.
   */

  public FlipTransition() {
    super(0);
    phase = 0;
  }

  public final String getTypeName() {
    return "flip";
  }

  protected final void onProgress(int progress) {
    switch (direction) {
      // Mode 1 turns with a negative angle, mode 2 with a positive one; phase equals progress
      // times 512, shifted right by 16. For example, progress 32768 gives 256. The arithmetic
      // shift rounds negatives down, so progress 1 in mode 1 gives -1.
      case 1: this.phase = -((progress << 10) / 2) >> 16;
              break;
      case 2: this.phase = (progress << 10) / 2 >> 16;
              break;
      case 4: throw new RuntimeException("Not implemented");
      case 8: throw new RuntimeException("Not implemented");
    }
    if (!reverse) {
      // Moves phase 512 toward the other side. 100 becomes -412, -100 becomes 412, and 0 becomes
      // 512, which paintContent draws nothing for.
      if (phase > 0) phase -= 512;
      else phase += 512;
    }
  }

  protected final void paintContent(Graphics graphics, int x, int y, int width, int height) {
    if (fromPixels == null) {
      // Pixels are grabbed once per transition; if grabbing fails, nothing is drawn this frame.
      if (!grabPixels(graphics, x, y, 256, -1, -1)) return;
    }
    if (phase == 512) return;

    int[] src = fromPixels;
    int[] dst = toPixels;
    final int angle = phase;
    int x1, x2, y1, y2, y3, y4, cz1, cz2;
    long u1, u2, v1, v2;

    // Textured quad, corners at Z=0

    matrix[3] = matrix[6] = ((width - 1) << 16); // X of the top-right and bottom-right corners
    matrix[7] = matrix[10] = ((height - 1) << 16); // Y of the bottom-right and bottom-left corners

    // Rotate around vertical axis

    // Move to origin

    FrameTimer.setTranslation(transform, (-width/2) << 16, (-height/2) << 16, 0);

    // Rotate

    tempMatrix[0] = FixedMath.cos(angle); tempMatrix[1] = 0; tempMatrix[2] = FixedMath.sin(angle); tempMatrix[3] = 0;
    tempMatrix[4] = 0; tempMatrix[5] = 1 << 16; tempMatrix[6] = 0; tempMatrix[7] = 0;
    tempMatrix[8] = -FixedMath.sin(angle); tempMatrix[9] = 0; tempMatrix[10] = FixedMath.cos(angle); tempMatrix[11] = 0;
    FrameTimer.multiply(transform, tempMatrix);

    // Apply perspective

    cz1 = (width / 2) * FixedMath.cos(512 - FixedMath.abs(angle));
    // Pushes the quad back along Z by four thirds of cz1; for example, cz1 300 gives 400.
    FrameTimer.setTranslation(tempMatrix, 0, 0, (cz1 << 2) / 3);
    FrameTimer.multiply(transform, tempMatrix);

    // Project and center back

    final int center_x = (width / 2);
    final int center_y = (height / 2);
    final int depth = 1 << 7;
    int[] dest = points; long[] source = matrix; long[] matrix = transform;
    for (int j, i = j = 0; i < dest.length; ) {
      // transform is a 3x4 row-major matrix with translation at indexes 3, 7 and 11; the products
      // are 16.16 fixed point.
      long x0 = ((matrix[0] * source[j] + matrix[1] * source[j + 1] + matrix[2] * source[j + 2]) >> 16) + matrix[3];
      long y0 = ((matrix[4] * source[j] + matrix[5] * source[j + 1] + matrix[6] * source[j + 2]) >> 16) + matrix[7];
      long z0 = ((matrix[8] * source[j++] + matrix[9] * source[j++] + matrix[10] * source[j++]) >> 16) + matrix[11];
      // 128 times 65536 equals the 2<<22 offset (8388608), so at z0 0 a 16.16 coordinate comes out
      // in whole pixels. The third slot keeps the offset depth for texturing.
      dest[i++] = (int)(depth * x0 / (z0 + (2 << 22)));
      dest[i++] = (int)(depth * y0 / (z0 + (2 << 22)));
      dest[i++] = (int)(z0 + (2 << 22));
    }
    
    // Clear

    for (int i = 0; i < dst.length; i++) dst[i] = 0;

    // Setup endpoints

    x1 = center_x + points[0];
    // Only corners 0 and 1 give X, so columns stay vertical; all four corners give Y.
    x2 = center_x + points[3];
    y1 = center_y + points[1];
    y2 = center_y + points[4];
    y3 = center_y + points[7];
    y4 = center_y + points[10];
    cz1 = points[2];
    cz2 = points[5];

    // Setup slopes

    final int dx1 = x2 - x1;

    // Nothing to texture when the projected quad has no width

    if (dx1 != 0) {

      final int dy1 = y2 - y1;
      final int dy2 = y3 - y4;

      // Slopes of the top and bottom edges per column, in 16.16.
      int gradient_right = (dy1 << 16) / dx1;
      int x_right = y1 << 16;
      int gradient_left = (dy2 << 16) / dx1;
      int x_left = y4 << 16;

      // Texture coordinate and inverse depth at both ends, for perspective correction

      final long max_u = width - 1;

      // u/z and 1/z are stepped linearly across columns, and u1/v1 recovers the texture column.
      // The 48-bit scale cancels, giving 0 at the left end and about max_u at the right.
      u1 = 0 / cz1;
      u2 = (max_u << 48) / cz2; // Include space for 16 bits fixed point divisor
      v1 = (1L << 48) / cz1;
      v2 = (1L << 48) / cz2;

      long u_slope = (u2 - u1) / dx1;
      long v_slope = (v2 - v1) / dx1;

      for (int dx = 0; dx <= dx1; dx++) {
        final int sy = x_right >> 16;
        final int dy = x_left >> 16;
        final int h = dy - sy;
        final int u = (int)(u1 / v1);
        // Maps the column's h pixels onto source rows 0 to height-1 in 16.16. A zero-height column
        // samples row 0 only.
        final int v_incr = (h == 0)? 0: ((height -  1) << 16) / h;
        int v = 0;
        for (int k = dx + x1 + width * sy, dy0 = 0; dy0 <= h; dy0++, v += v_incr) {
          // Source rows are 256 pixels apart, while destination rows are width pixels apart.
          dst[k] = src[u + (v >> 16 << 8)];
          k += width;
        }
        x_right += gradient_right;
        x_left += gradient_left;
        u1 = u1 + u_slope;
        v1 = v1 + v_slope;
      }
    }

    // The whole cleared buffer is drawn even when dx1 is 0.
    UiComponent.drawRGBClipped(graphics, toPixels, 0, width, x, y, width, height, true);
  }

  final Attribute createFrom(AttributeSource attributes) {
    FlipTransition copy = new FlipTransition();
    super.parseAttributes(copy, attributes);
    return copy;
  }

}
