package unnamed;

public final class TransitionAnimation extends Transition {
    private boolean contract;

    public TransitionAnimation(boolean direction) {
        super(-1);
        contract = direction;
    }

    public final String getTypeName() {
        if (contract)
            return "contract";
        return "explode";
    }

    protected final void onProgress(int progress) {
        // Mode "in" mirrors progress against 0x10000, so it ends at angle 0, the natural layout,
        // and contract negates it. For example, progress 0x4000 in "in" becomes 0xC000, and with
        // contract it becomes -0xC000.
        if (!reverse)
            progress = 0x10000 - progress;
        if (contract)
            progress = -progress;
        // The only child must be a CarouselGadget. Any other child raises IllegalStateException.
        try {
            ((CarouselGadget) getOnlyChild()).angle = progress;
        } catch (ClassCastException cce) {
            throw new IllegalStateException("Animation " + getTypeName() +
                    " can only be set to <" + "carousel" + ">");
        }
    }

    /**
     * The copy keeps the direction and re-parses its attributes in the given scope.
     */
    final Attribute createFrom(AttributeSource attributes) {
        TransitionAnimation instance = new TransitionAnimation(contract);
        super.parseAttributes(instance, attributes);
        return instance;
    }
}
