package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameScreen extends Screen {
    public final java.lang.String getName() {
	return "frame";
    }

    protected final void pointerPressed(PointerListener listener, int x, int y) {
        this.getRoot().layout(x, y);
        listener.dispatch(x, y);
    }

    /**
     * When the root is smaller than the area, the whole area is filled white (0xFFFFFF) first. The
     * root is then shifted to the centre. For example, w=100 and width=60 gives x += 20.
     */
    protected final void paintCentered(Graphics g, int x, int y, int w, int h) {
        UiComponent root = this.getRoot();
	int width = root.getWidth2();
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
    final Attribute create(Handler m) {
        FrameScreen v = new FrameScreen();
        Container.applyAttributes(v, m);
        return v;
    }
}
