package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A condition that wraps a Java exception. Condition type names map to exception classes, and each
 * class maps to the handler that builds its conditions.
 */
public class ErrorValue extends RuntimeException implements Datum {
  /**
   * Exception class used for condition types without a registered class.
   */
  private static final Class defaultExceptionClass = (new java.lang.Exception()).getClass(); // java.lang.Exception

  /**
   * Maps condition type names to exception classes, and exception classes to their handlers.
   */
  private static final Hashtable handlers = new Hashtable();

  static {
    // Runs before any lookup. The throwaway instance becomes the handler for every built-in type,
    // so this must stay ahead of any create or wrap call.
    new ErrorValue().registerDefaults();
  }

  /**
   * The wrapped exception.
   */
  protected java.lang.Exception cause;

  /**
   * Returns the exception class registered for a condition type.
   *
   * @param type the condition type
   * @return the registered class, or the default exception class
   */
  private static Class classForType(LispSymbol type) {
    Class etype = null;
    // An unregistered name falls back to java.lang.Exception. Its handler is therefore whatever
    // was registered for "error".
    if (null == (etype = (Class)handlers.get(type))) {
      etype = defaultExceptionClass;
    }
    return etype;
  }

  /**
   * Registers a condition type with an example exception and the handler creating its conditions.
   *
   * @param key the condition type name
   * @param e an exception of the class matching this condition type
   * @param handler the handler for exceptions of that class
   */
  public static void register(String key, java.lang.Exception e, ErrorValue handler) {
    // One table holds two kinds of keys: interned names map to classes, and classes map to
    // handlers. Registering the same name or class again replaces the earlier entry.
    handlers.put(Names.intern(key), e.getClass());
    handlers.put(e.getClass(), handler);
  }

  /**
   * Creates a condition of the given type from a list of message parts.
   *
   * @param type the condition type
   * @param args the message parts
   * @return the new condition
   */
  public static ErrorValue create(LispSymbol type, Enumeration args) {
    // The handler is found through the type's class, so two names sharing one class share one
    // handler.
    return ((ErrorValue)handlers.get(classForType(type))).parse(type, args);
  }

  /**
   * Wraps an exception into a condition, unless it already is one.
   *
   * @param e the exception to wrap
   * @return the condition
   */
  public static ErrorValue wrap(java.lang.Exception e) {
    // An exception that is already a condition is returned as is, so conditions are never nested.
    if (e instanceof ErrorValue) return (ErrorValue)e;
    Class etype = e.getClass();
    // The lookup is by exact class only. A subclass of a registered class gets the default
    // handler.
    ErrorValue ev = (handlers.containsKey(etype))? (ErrorValue)handlers.get(etype): (ErrorValue)handlers.get(defaultExceptionClass);
    return ev.wrapError(e);
  }

  /**
   * Leaves cause null. The registration instance is built this way.
   */
  protected ErrorValue() {
  }

  protected ErrorValue(java.lang.Exception e) {
    cause = e;
  }

  public String getMessage() {
    return cause.getMessage();
  }

  /**
   * Returns the wrapped exception.
   *
   * @return the wrapped exception
   */
  public final java.lang.Exception causeException() {
    return cause;
  }

  /**
   * Tells whether this condition matches a type, or any type of an <code>(or ...)</code> list.
   *
   * @param datum the type specification
   * @return <code>true</code> if this condition is of that type
   */
  public final boolean matches(Datum datum) {
    if (datum instanceof LispSymbol) {
      return isOfType((LispSymbol)datum);
    } else if (datum instanceof Pair) {
      Datum first = ((Pair)datum).getCar();
      // Only an (or ...) list is searched; any other list never matches. Every element after "or"
      // is cast to LispSymbol, so any other element throws ClassCastException.
      if (first instanceof LispSymbol && ((LispSymbol)first).getName().equals("or")) {
        ItemCursor types = new ItemCursor(((Pair)datum).getCdr());
        while (types.hasItem()) {
          if (isOfType((LispSymbol)types.next())) return true;
        }
      }
    }
    return false;
  }

  private boolean isOfType(LispSymbol type) {
    // isInstance also accepts subclasses. An IOException subclass matches io-error, and every
    // condition matches "error".
    return classForType(type).isInstance(cause);
  }

  /**
   * Registers the built-in condition types.
   */
  public void registerDefaults() {
    register("error", new java.lang.Exception(), this);
    register("type-error", new ClassCastException(), this);
    register("undefined-function", new ScriptException(), this);
    register("unbound-variable", new XmlRuntimeException(), this);
    register("io-error", new java.io.IOException(), this);
  }

  public ErrorValue wrapError(java.lang.Exception e) {
    return new ErrorValue(e);
  }

  public ErrorValue parse(LispSymbol type, Enumeration args) {
    // Parts are joined with no separator. A LispString contributes its raw value rather than its
    // toString form.
    StringBuffer out = new StringBuffer();
    String message = "";
    while (args.hasMoreElements()) {
      Datum d = (Datum)args.nextElement();
      if (d instanceof LispString) {
        out.append(((LispString)d).value);
      } else {
        out.append(d.toString());
      }
    }
    message = out.toString();
    String etype = null;
    // These names must stay in step with registerDefaults. Any other name yields a plain
    // Exception.
    if ((etype = type.getName()).equals("type-error")) {
      return new ErrorValue(new ClassCastException(message));
    } else if (etype.equals("undefined-function")) {
      return new ErrorValue(new ScriptException(message));
    } else if (etype.equals("unbound-variable")) {
      return new ErrorValue(new XmlRuntimeException(message));
    } else if (etype.equals("io-error")) {
      return new ErrorValue(new java.io.IOException(message));
    }
    return new ErrorValue(new java.lang.Exception(message));
  }

  public final Datum evaluate(Environment env) {
    return this;
  }

  /**
   * Identity equality, kept consistent with the identity hashCode below.
   */
  public final boolean equals(Object datum) {
    return (this == datum);
  }

  public final String toString() {
    StringBuffer out = new StringBuffer();
    out.append("#<Condition ");
    out.append(cause);
    out.append(">");
    return out.toString();
  }

  public final Object getValue() {
    // Each call builds a new LispException around the same cause.
    return new LispException(cause);
  }

  public final int hashCode() {
    return super.hashCode();
  }

}
