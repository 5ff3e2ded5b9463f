package unnamed;

public final class TransitionAnimation extends Transition {
    private boolean contract;

    public TransitionAnimation(boolean direction) {
        super(-1);
        contract = direction;
    }

    public final String getDirectionName() {
        if (contract)
            return "contract";
        return "explode";
    }

    protected final void onProgress(int progress) {
        // Backward playback mirrors progress against 0x10000, and contract negates it. For
        // example, backward progress 0x4000 becomes 0xC000, and with contract it becomes -0xC000.
        if (forward == false)
            progress = 0x10000 - progress;
        if (contract)
            progress = -progress;
        // The only child must be an AnimationState. Any other child raises IllegalStateException.
        try {
            ((AnimationState) getOnlyChild()).angle = progress;
        } catch (ClassCastException cce) {
            throw new IllegalStateException("Animation " + getDirectionName() +
                    " can only be set to <" + "carousel" + ">");
        }
    }

    /**
     * The copy keeps the direction and re-parses its attributes in the given scope.
     */
    final Attribute copy(Handler scope) {
        TransitionAnimation instance = new TransitionAnimation(contract);
        super.parseAttributes(instance, scope);
        return instance;
    }
}
