package unnamed;

/**
 * Base class for everything that can be called: built-ins,
 * interpreted functions and macros.  These can be directly
 * constructed in Java and called like any other function.
 * <p />
 * Procedures for which {@link #isMacro} returns true cannot be
 * called through {@link #applyToValues}.
 */

public abstract class Procedure implements Datum
{
   // Lambda list keywords.
   public static final LispSymbol restSymbol = Names.intern ("&rest");
   /**
    * Interned symbols, so comparing by identity with parsed lambda lists works.
    */
   public static final LispSymbol optionalSymbol = Names.intern ("&optional");
   public static final LispSymbol keySymbol = Names.intern ("&key");
   public static final LispSymbol allowOtherKeysSymbol = Names.intern ("&allow-other-keys");

   ///////////////////////////// ABSTRACT METHODS ///////////////////////////////

   /**
    * Should return true if this procedure is intended to behave as a
    * macro.
    */
   protected abstract boolean isMacro ();

   /**
    * Invokes the function.  The real work of each builtin function
    * goes into this method.
    *
    *
    * @param args arguments passed to the function, without the
    *        operator.
    * @param context an evaluation context for the arguments.  This is
    *        <tt>null</tt> when the function is called through
    *        {@link #applyToValues}.
    * @param macroContext the environment the function is called in.
    *
    * @return the return value of the function.
    */
   protected abstract Datum invoke (Pair args, Environment context, Environment macroContext);

   ////////////////////////////// STATIC/INSTANCE FUNCTIONS ///////////////////////////////

   /**
    * Returns the value of the first argument in a list of arguments
    * to a function, evaluating it if a context is given.
    *
    *
    * @param args the curently unevaluated arguments to the function.
    * @param baseContext the environment in which the arguments should be evaluated.
    *
    * @return the evaluated form.
    */
   static protected final Datum evalArgument (Pair args, Environment baseContext)
   {
      // Evaluates only when a context is given. applyToValues passes null, so its arguments arrive as
      // they are.
      return baseContext != null ? args.getCar ().evaluate (baseContext) : args.getCar ();
   }

   /**
    * Returns the value of the first argument in a list of arguments
    * to a function, which should already be evaluated.
    *
    *
    * @param args the arguments to the function.
    *
    * @return the first element of the argument list.
    */
   static protected final Datum argumentValue (Pair args)
         {return args.getCar ();}

   //javadoc inherited.
   public final Datum evaluate (Environment env)
   {return this;}

   /**
    * Compares for referential equality.
    */
   public final boolean equals(Object other)
   {
	   // Two procedures are equal only if they are the same object.
	   if (this == other) {
		   return true;
	   } else {
		   return false;
	   }
   }

   //javadoc inherited.
   public final Object getValue ()
   {return this;}

   /**
    * Calls this procedure from Java with the given arguments wrapped
    * as data.
    */
   public final Object funcall (Object[] args, Environment context)
   {
      if (!(context instanceof Environment))
         throw rethrow (new LispException (context.getClass ().getName () + " is not a subclass of clme.Context."));
      try
      {
         // The first nil pair stands in for the operator slot that applyEvaluated removes with
         // getCdr.
         Cons cargs = new Cons (Datum.NIL);
         if (args != null)
         {
            for (int i = 0; i < args.length; i++)
               cargs.addFirst (Environment.wrap (args[i]));
            return applyEvaluated ((Pair)cargs.reverse (), context).getValue ();
         }
         else
            return applyEvaluated (Datum.NIL, context).getValue ();
      }
      catch (ErrorValue e)
      {
         // Unwraps the LispException carried inside the condition and throws it as it is.
         throw rethrow ((LispException)e.getValue ());
      }
      catch (Exception e)
      {
         throw rethrow (new LispException (e));
      }
   }

   /**
    * Throws any throwable without declaring it.
    */
   private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
   {
      // The unchecked cast lets checked exceptions escape. The declared return type exists only so
      // callers can write "throw rethrow(...)".
      throw (T)thrown;
   }

   ////////////////////////////// CALLING ///////////////////////////////////////////////////

   public final Datum applyToValues(Pair args, Environment ctx)
   {
      // Macros cannot run here because arguments are passed unevaluated with a null context.
      if (isMacro ())
         throw new IllegalStateException ("Cannot funcall a macro.");
      // Drops the operator slot in args. A null context tells invoke that the arguments are
      // already values.
      return invoke (args.getCdr (), null, ctx);
   }

   public final Datum applyEvaluated (Pair args, Environment ctx)
   {
      // Passes the same environment both for evaluating the arguments and as the calling
      // environment.
      return invoke (args.getCdr (), ctx, ctx);
   }

}
