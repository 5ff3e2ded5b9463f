package unnamed;

/**
 * Reports progress by invoking a function with three integer arguments.
 *
 */
public final class ProgressCallback {
  /**
   * Target environment.
   */
  private Environment environment;

  /**
   * Function to invoke.
   */
  private Procedure function;

  /**
   * Action arguments.
   */
  private Pair argList;

  /**
   * Creates the callback.
   * 
   * @param function function to invoke
   * @param environment function environment
   */
  public ProgressCallback(Procedure function, Environment environment) {
    this.function = function;
    this.environment = environment;
    // With a null function, argList stays null and reportProgress does nothing.
    if (function != null) {
      // The argument list is allocated once and reused; each call overwrites positions 1 to 3.
      this.argList = new Cons(4);
    }
  }

  /**
   * Triggers the function.
   * 
   * @param done bytes done so far
   * @param total total bytes
   * @param files files done so far
   */
  public final void reportProgress(int done, int total, int files) {
    if (this.function != null) {
      try {
        // The same list is passed on every call, so the function must not keep it. The next report
        // overwrites these values.
        argList.setAt(1, new IntValue(done));
        argList.setAt(2, new IntValue(total));
        argList.setAt(3, new IntValue(files));
        // Any failure, including errors, is logged and never reaches the caller.
        function.applyEvaluated(argList, environment);
      } catch (Throwable t) {
        Log.error(t);
      }
    }
  }
}
