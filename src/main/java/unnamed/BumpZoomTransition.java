/*
 * Scales a captured image of its content about its centre, growing it, or shrinking it when
 * reverse is set. onProgress sets the 16.16 scale, and paintContent grabs the pixels once,
 * resamples them to that scale and draws them centred.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Zooms or bumps its content.
 *
 */
public final class BumpZoomTransition extends Transition {
    private boolean bump;

    /**
     * Current scale factor in 16.16 fixed-point format.
     */
    private int scale = 65536;

    /**
     * Creates a bump/zoom transition.
     *
     * @param bump true to bump, false to zoom
     */
    public BumpZoomTransition(final boolean bump) {
        super(-1);
        this.bump = bump;
    }

    public final String getTypeName() {
        return bump ? "bump" : "zoom";
    }

    protected final void onProgress(final int progress) {
        if (!reverse) {
            scale = progress;
        } else {
            scale = 65536 - progress;
        }
        // The product is shifted by 16, so bump adds half of FixedMath.sin taken at scale/64, a
        // value from 0 to 1024.
        if (bump) {
            scale += 32768 * FixedMath.sin(scale << 10 >> 16) >> 16;
        }
    }

    @Override
    protected final void paintContent(final Graphics graphics, int x, int y, final int width, final int height) {
        // Pixels are grabbed only while fromPixels is null; a bump grabs 111% of the size, e.g.
        // width 200 gives 222.
        if (fromPixels != null || super.grabPixels(graphics, x, y, -1,
                bump ? width * 111 / 100 : width, bump ? height * 111 / 100 : height)) {
            // A zero scale draws nothing; otherwise the image is centred, e.g. width 200 at scale
            // 32768 gives newWidth 100 and deltaX 50.
            if (scale != 0) {
                final int newWidth = (width * scale) >> 16;
                final int newHeight = (height * scale) >> 16;
                final int deltaX = (width - newWidth) / 2;
                final int deltaY = (height - newHeight) / 2;
                ScriptEngine.scaleRgb(fromPixels, width, height, toPixels, newWidth, newHeight);
                UiComponent.drawRGBClipped(graphics, toPixels, 0, newWidth, x + deltaX, y + deltaY, newWidth, newHeight, true);
            }
        }
    }

    final Attribute createFrom(final AttributeSource attributes) {
        final BumpZoomTransition copy = new BumpZoomTransition(bump);
        super.parseAttributes(copy, attributes);
        return copy;
    }
}
