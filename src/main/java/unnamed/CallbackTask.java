/*
 * Runs a FrameTimer's action with NIL as its argument in the timer's environment, keeping the app
 * busy flag set until the action returns or throws.
 */
package unnamed;

final class CallbackTask implements RunnableTask {
    private final FrameTimer target;

    CallbackTask(FrameTimer target) {
        this.target = target;
    }

    public final void run() {
        try {
            App.setBusy(true);
            target.action.applyEvaluated(BuiltinBase.NIL, target.env);
        } finally {
            App.setBusy(false);
        }
    }
}
