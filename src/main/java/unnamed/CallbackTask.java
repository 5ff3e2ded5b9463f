package unnamed;

final class CallbackTask implements RunnableTask {
    private final Job target;

    CallbackTask(Job target) {
        this.target = target;
    }

    public final void run() {
        try {
            // Busy is cleared in finally so an evaluation error does not leave the app marked
            // busy.
            AppContext.setBusy(true);
            target.evaluator.evaluate(FunctionBase.NIL, target.env);
        } finally {
            AppContext.setBusy(false);
        }
    }
}
