package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameScreen extends SingleChildContainer {
    public final java.lang.String getTypeName() {
	return "frame";
    }

    protected final void layoutContent(Size size, int width, int height) {
        this.getOnlyChild().layout(width, height);
        size.set(width, height);
    }

    /**
     * When the child is smaller than the area, the whole area is filled white (0xFFFFFF) first. The
     * child is then shifted to the centre. For example, w=100 and width=60 gives x += 20.
     */
    protected final void paintContent(Graphics g, int x, int y, int w, int h) {
        UiComponent root = this.getOnlyChild();
	int width = root.getWidth();
	int height = root.getHeight();
	if (width < w || height < h) {
	    g.setColor(16777215);
	    g.fillRect(x, y, w, h);
	    if (width < w) {
	    	x += w/2 - width/2;
	    }
	    if (height < h) {
	    	y += h/2 - height/2;
	    }
	}
	root.paint(g, x, y);
    }

    /**
     * Returns a new frame screen with the handler's attributes applied.
     */
    final Attribute createFrom(AttributeSource attributes) {
        FrameScreen v = new FrameScreen();
        Container.applyAttributes(v, attributes);
        return v;
    }
}
