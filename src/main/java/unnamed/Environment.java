package unnamed;

import java.util.Hashtable;

/**
 * Local symbol mappings.
 *
 */
public abstract class Environment {
  /**
   * Converts a generic Java object to a `Datum`.
   * 
   * @param value value to convert
   * @return the corresponding `Datum`
   */
  public static Datum wrap(Object value) {
    // Both null and Boolean false become NIL, so they cannot be told apart afterwards.
    if (value == null) {
      return Datum.NIL;
    }
    if (value instanceof String) {
      return new LispString((String)value);
    }
    if (value instanceof Integer) {
      return new IntValue(((Integer)value).intValue());
    }
    if (value instanceof Boolean) {
      return ((Boolean)value).booleanValue() ? Datum.T : Datum.NIL;
    }
    if (value instanceof Exception) {
      return ErrorValue.wrap((Exception)value);
    }
    // Datum values pass through unchanged; anything unrecognized is wrapped as a JavaObject.
    if (value instanceof Datum) {
      return (Datum)value;
    }
    return new JavaObject(value);
  }

  /**
   * Parent environment.
   */
  private Environment parent;
  
  /**
   * Variable bindings.
   */
  private Hashtable bindings;

  /**
   * Creates a new `Environment`.
   * 
   * @param parent parent environment
   */
  protected Environment(Environment parent) {
    this.parent = parent;
    this.bindings = new Hashtable();
  }

  /**
   * Creates a child environment.
   * 
   * @param caller environment of a call, giving a call frame, or null for a plain local scope
   * @return the new environment
   */
  public abstract Environment createChild(Environment caller);

  /**
   * Checks whether this environment creates a new scope for
   * function definitions and variable assignments.
   * 
   * @return `true` if unbound scope
   */
  protected abstract boolean isGlobal();

  /**
   * Looks up a function in the current scope.
   * 
   * @param name function name
   * @return function definition, or `null` if not found
   */
  protected abstract Procedure lookupFunction(LispSymbol name);

  /**
   * Defines a function in the current scope.
   * 
   * @param name function name
   * @param definition code fragment
   */
  protected abstract void defineFunction(LispSymbol name, Procedure definition);

  /**
   * Removes a function definition from the current scope.
   * 
   * @param name name to remove
   */
  protected abstract void undefineFunction(LispSymbol name);
  
  /**
   * Gets the data store associated with this `Environment`.
   * 
   * <p>Generally, only search for the store in the root
   * environment.</p>
   * 
   * @return the data store
   */
  protected abstract ObjectRegistry getStore();

  /**
   * Sets the data store kept by the root environment.
   * 
   * @param registry the data store
   */
  public abstract void setRegistry(ObjectRegistry registry);

  /**
   * Gets this environment's parent.
   * 
   * @return parent environment
   */
  public Environment getParent() {
    return this.parent;
  }

  /**
   * Changes this environment's parent.
   * 
   * @param scope new parent
   */
  public void setParent(Environment scope) {
    this.parent = scope;
  }

  /**
   * Creates a new local scope.
   * 
   * @return the scope
   */
  public Environment child() {
    return createChild((Environment)null);
  }

  /**
   * Defines a variable in the current scope.
   * 
   * @param name variable name
   * @param value variable value
   * @return variable name
   */
  public final Datum bind(LispSymbol name, Datum value) {
    // Constants can be read but never bound.
    if (name.isConstant()) {
      throw constantError(name);
    }
    this.bindings.put(name.getName(), value);
    return name;
  }

  /**
   * Looks up a binding in any parent environment.
   * 
   * @param name name to retrieve
   * @return the value if defined
   */
  public final Datum getBinding(LispSymbol name) {
    if (name.isConstant()) {
      // Constants are never stored in any scope; their value comes from the name itself.
      return ((ConstantSymbol)name).getConstantValue();
    }
    String bindingName = name.getName();
    // 2 until the first call frame decides: 1 follows owners, 0 follows parents
    int lookupMode = 2;
    // Modes 2 and 0 walk parent links; only mode 1 walks owners. The scope's own bindings are
    // checked before the mode is decided, so a call frame's own names always win.
    for (Environment scope = this; scope != null; scope = lookupMode == 1 ? parentOf(scope) : scope.getParent()) {
      Datum binding;
      if ((binding = (Datum)scope.bindings.get(bindingName)) != null) {
        return binding;
      }
      if ((scope instanceof CallFrame) && (lookupMode == 2)) {
        lookupMode = isGlobalBound(scope, bindingName) ? 1 : 0;
      }
    }
    return null;
  }

  /**
   * Changes a binding in the current scope.
   * 
   * @param name binding to change
   * @param value new value
   * @return a reference to the variable
   * @throws RuntimeException if symbol is a constant.
   */
  public LispSymbol assignBinding(LispSymbol name, Datum value) {
    if (name.isConstant()) {
      throw constantError(name);
    }
    String token = name.getName();
    // 2 until the first call frame decides: 1 follows owners, 0 follows parents
    int lookupMode = 2;
    for (Environment scope = this; scope != null; scope = lookupMode == 1 ? parentOf(scope) : scope.getParent()) {
      // A global scope takes the assignment even when the name is unbound there, so an unknown
      // name is created in the first global scope reached. Null is returned only if none is
      // reached.
      if (scope.bindings.containsKey(token) || scope.isGlobal()) {
        scope.bindings.put(token, value);
        return name;
      }
      if ((scope instanceof CallFrame) && (lookupMode == 2)) {
        lookupMode = isGlobalBound(scope, token) ? 1 : 0;
      }
    }
    return null;
  }

  /**
   * Emulates Lisp's `setf` mechanism.
   * 
   * <p>If `name` is a function call, tries to resolve
   * the corresponding `setf` macro definition instead
   * of evaluating the symbol directly.</p>
   * 
   * @param name expression to set
   * @param value expression evaluated
   * @return the value
   */
  public final Datum setf(Datum name, Datum value) {
    // For a call form such as (foo a), the function named by setfName(foo) is applied to a list of
    // the value, the call's cdr, then the name, in that order. The value is passed unevaluated,
    // unlike the symbol branch.
    if (name instanceof Pair) {
      LispSymbol identifier = (LispSymbol)((Pair)name).getCar();
      Procedure setf;
      if ((setf = findFunction(setfName(identifier))) == null) {
        throw new ScriptException("Illegal function call: (setf " + identifier + ")");
      }
      Cons parameters;
      (parameters = new Cons(value)).addFirst(((Pair)name).getCdr()).addFirst(identifier);
      return setf.applyEvaluated(parameters, this);
    } else if (name instanceof LispSymbol) {
      Datum evaluated = value.evaluate(this);
      assignBinding((LispSymbol)name, evaluated);
      return evaluated;
    }
    throw new IllegalStateException("Invalid setf: " + name);
  }

  /**
   * Looks up a function in any parent scope.
   * 
   * @param name function name
   * @return the corresponding definition or `null`.
   */
  public final Procedure findFunction(LispSymbol name) {
    Procedure function;
    // Functions always follow owners through call frames, unlike variable lookup, which does so
    // only in mode 1.
    for (Environment scope = this; scope != null; scope = parentOf(scope)) {
      if ((function = scope.lookupFunction(name)) != null) {
        return function;
      }
    }
    return null;
  }

  /**
   * Adds a function defined in the current scope.
   * 
   * @param name function name
   * @param definition function definition
   * @return the name if definition was successful, `null`
   * otherwise
   */
  public LispSymbol addFunction(LispSymbol name, Procedure definition) {
    Environment scope = this;
    for (; scope != null; scope = parentOf(scope)) {
      // Non-global scopes that have a parent and do not already define the name are skipped. A
      // definition lands in the nearest scope that already defines it, a global scope or the root.
      if ((scope.lookupFunction(name) == null) && (!scope.isGlobal()) && (scope.getParent() != null)) {
        continue;
      }
      // Replacing a FunctionRef is allowed but logged.
      if (scope.findFunction(name) instanceof FunctionRef) {
        Log.warn("System function redefined: " + name);
      }
      scope.defineFunction(name, definition);
      return name;
    }
    return null;
  }

  /**
   * Removes a function definition from the global scope,
   * unless that scope is the root environment.
   * 
   * @param name name of function to remove.
   * @return the name
   */
  public final LispSymbol removeFunction(LispSymbol name) {
    Environment globalScope;
    // Definitions in a global scope that is also the root are never removed.
    if (((globalScope = getContext()).getParent() != null) && (globalScope.lookupFunction(name) != null)) {
      globalScope.undefineFunction(name);
    }
    return name;
  }

  /**
   * Defines a Lisp-style _setf_ macro.
   * 
   * @param name variable name
   * @param parameters macro arguments
   * @param forms macro Lisp definition
   * @param env environment to close over
   * @return the variable name
   */
  public final LispSymbol defineSetfExpander(LispSymbol name, Pair parameters, Pair forms, Environment env) {
    LispSymbol macroName = setfName(name);
    addFunction(macroName, new InterpretedMacro(macroName, parameters, forms, env));
    return name;
  }

  /**
   * Locates the global environment from the current one.
   * 
   * @return the global scope
   */
  public final Environment getContext() {
    for (Environment scope = this; scope != null; scope = parentOf(scope)) {
      if (scope.isGlobal()) {
        return scope;
      }
    }
    // Null when no global scope is reached along the owner chain.
    return null;
  }

  /**
   * Converts a symbol to a Lisp-style _setf_ macro name.
   * 
   * @param name variable name
   * @return the Lisp-style name
   */
  protected static LispSymbol setfName(LispSymbol name) {
    // For "foo" this gives "setf%foo", kept apart from the plain function "foo".
    return Names.intern("setf%" + name.getName());
  }

  /**
   * Adds a symbol to the local scope.
   * 
   * @param name variable name
   * @param value variable value
   */
  public final void put(String name, Object value) {
    // Goes through assignBinding, so an unknown name is created in the nearest global scope.
    assignBinding(Names.intern(name), wrap(value));
  }
  
  /**
   * Get a symbol's raw value.
   * 
   * @param name symbol to look up
   * @return symbol value or `null`.
   */
  public final Object getVariable(String name) {
    Datum value;
    if ((value = getBinding(Names.intern(name))) != null) {
      return value.getValue();
    }
    return null;
  }

  public final ObjectRegistry getRegistry() {
    Environment scope;
    // The root is found through parent links only, never through owners.
    for (scope = this; scope.getParent() != null; scope = scope.getParent()) {
    }
    return scope.getStore();
  }

  /**
   * Checks if a variable is in the global scope.
   * 
   * @param scope scope to pull back
   * @param name binding to look for
   * @return `true` if variable is defined globally
   */
  private static final boolean isGlobalBound(Environment scope, String name) {
    for (; scope != null; scope = parentOf(scope)) {
      if ((scope.isGlobal()) && (scope.bindings.containsKey(name))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Obtains the parent context of a given execution
   * context.
   * 
   * @param scope context of interest
   * @return parent context
   */
  private static Environment parentOf(Environment scope) {
    // Call frames continue through their owner, not their parent.
    return scope instanceof CallFrame ? ((CallFrame)scope).owner : scope.getParent();
  }

  /**
   * Reports an invalid variable assignment.
   * 
   * @param name variable name
   * @return the exception to throw
   */
  private static final RuntimeException constantError(LispSymbol name) {
    return new RuntimeException("Symbol " + name.getName() + " is a constant.");
  }
}
