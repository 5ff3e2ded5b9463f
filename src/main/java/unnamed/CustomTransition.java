/*
 * A transition whose only effect is to report its progress to the script handler stored under
 * "next", as a whole percent that counts down when reversed, passing the transition's single
 * child. createFrom builds one from parsed attributes, including that handler.
 */
package unnamed;

public final class CustomTransition extends Transition {
    public CustomTransition() {
        super(-1);
    }

    public final String getTypeName() {
        return "custom";
    }

    final void writeAttributes(ObjectList output) {
        super.writeAttributes(output);
        output.addKey("next");
    }

    protected final void onProgress(int progress) {
        // progress is 16.16 fixed point; convert to percent
        int percent;
        if (this.reverse) {
            // The multiply happens before the shift: progress 0x8000 (one half) gives 3276800 >>
            // 16 = 50, so 0x10000 gives 100, or 0 when reversed.
            percent = 100 - (progress * 100 >> 16);
        } else {
            percent = progress * 100 >> 16;
        }

        Handler handler;
        if ((handler = this.getEventHandler("next")) != null) {
            handler.handle(this.getOnlyChild(), new Integer(percent));
        }
    }

    final Attribute createFrom(AttributeSource source) {
        CustomTransition copy = new CustomTransition();
        super.parseAttributes(copy, source);
        Object next;
        if ((next = source.getObject("next")) != null) {
            copy.setEventHandler("next", UiComponent.createHandler(next, true));
        }

        return copy;
    }
}
