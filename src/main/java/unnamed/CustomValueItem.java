package unnamed;

/**
 * The transition passes its progress as a percentage to the "next" handler.
 */
public final class CustomValueItem extends Transition {
    public CustomValueItem() {
        super(-1);
    }

    public final String getTypeName() {
        return "custom";
    }

    final void writeAttributes(Applicable output) {
        super.writeAttributes(output);
        output.writeName((Object) "next");
    }

    protected final void onProgress(int progress) {
        // progress is 16.16 fixed point; convert to percent
        int percent;
        if (this.reversed) {
            // For example, progress 0x8000 (half of 0x10000) gives 50, or 50 when reversed. The
            // multiply overflows int once progress exceeds about 21 million.
            percent = 100 - (progress * 100 >> 16);
        } else {
            percent = progress * 100 >> 16;
        }

        Applicable handler;
        if ((handler = this.getEventHandler("next")) != null) {
            handler.apply(this.getTarget(), new Integer(percent));
        }
    }

    /**
     * The "next" handler is wrapped on copy; the other attributes come from parseAttributes.
     */
    final Attribute duplicate(Applicable source) {
        CustomValueItem copy = new CustomValueItem();
        super.parseAttributes(copy, source);
        Object next;
        if ((next = source.getAttribute("next")) != null) {
            copy.setAttribute("next", UiComponent.createHandler(next, true));
        }

        return copy;
    }
}
