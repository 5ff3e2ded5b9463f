package unnamed;

/**
 * Invokes a function with three integer arguments.
 *
 */
public final class ArgumentInvoker {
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
  public ArgumentInvoker(Procedure function, Environment environment) {
    this.function = function;
    this.environment = environment;
    if (function != null) {
      // The argument list is allocated once and reused; each call overwrites positions 1 to 3.
      this.argList = new Cons(4);
    }
  }

  /**
   * Triggers the function.
   * 
   * @param x x-position
   * @param y y-position
   * @param wheelDelta wheel delta
   */
  public final void setSize(int x, int y, int wheelDelta) {
    if (this.function != null) {
      try {
        argList.setAt(1, new IntValue(x));
        argList.setAt(2, new IntValue(y));
        argList.setAt(3, new IntValue(wheelDelta));
        // Any failure, including errors, is logged and never reaches the caller.
        function.applyEvaluated(argList, environment);
      } catch (Throwable t) {
        Log.error(t);
      }
    }
  }
}
