/*
 * Moves its only child across its own bounds as progress runs from 0 to 65536. onProgress turns
 * progress, the inherited direction and reverse into an offset, and paintContent draws the child
 * shifted by it, so each paint shows the last onProgress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slides or bounces its content.
 *
 */
public final class BounceSlideTransition extends Transition {
    private boolean bounce;
    /**
     * Only the axis of the current direction is updated; the other keeps its last value.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Creates a bounce/slide transition.
     *
     * @param bounce whether it should bounce
     */
    public BounceSlideTransition(final boolean bounce) {
        super(0);
        this.bounce = bounce;
    }

    public final String getTypeName() {
        return bounce ? "bounce" : "slide";
    }

    protected final void onProgress(final int progress) {
        int newProgress = progress;
        final UiComponent child = getOnlyChild();
        final int width = child.getWidth();
        final int height = child.getHeight();
        // Bounce doubles progress in the first half (16384 gives 32768), so the full distance is
        // reached by 32768. After that it subtracts a tenth of FixedMath.sin taken at a value
        // climbing from 0 to 1024 (65536 gives 65536 << 10 >> 16 = 1024).
        if (bounce) {
            if (newProgress >= 32768) {
                newProgress = 65536 - FixedMath.sin(100 * (newProgress - 32768) / 50 << 10 >> 16) * 10 / 100;
            } else {
                newProgress = newProgress * 100 / 50;
            }
        }
        // Entering: the offset runs from a full width or height off the edge to 0, e.g. width 200
        // at 32768 under direction 1 gives 100 - 200 = -100. Other direction values leave the
        // offsets unchanged.
        if (!reverse) {
            switch (direction) {
                case 1:
                    offsetX = (width * newProgress >> 16) - width;
                    break;
                case 2:
                    offsetX = width - (width * newProgress >> 16);
                    break;
                case 4:
                    offsetY = (height * newProgress >> 16) - height;
                    break;
                case 8:
                    offsetY = height - (height * newProgress >> 16);
                    break;
                default:
                    break;
            }
        } else {
            // Leaving: the offset runs from 0 to a full width or height, negative for directions 2
            // and 8.
            switch (direction) {
                case 1:
                    offsetX = width * newProgress >> 16;
                    break;
                case 2:
                    offsetX = -(width * newProgress >> 16);
                    break;
                case 4:
                    offsetY = height * newProgress >> 16;
                    break;
                case 8:
                    offsetY = -(height * newProgress >> 16);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected final void paintContent(final Graphics graphics, final int x, final int y,
                                     final int width, final int height) {
        getOnlyChild().paint(graphics, x + offsetX, y + offsetY);
    }

    final Attribute createFrom(final AttributeSource attributes) {
        final BounceSlideTransition copy = new BounceSlideTransition(bounce);
        super.parseAttributes(copy, attributes);
        return copy;
    }
}
