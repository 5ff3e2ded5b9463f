package unnamed;

import java.util.Vector;

/**
 * Implements condition forms, including <tt>handler-case</tt>.
 * <p>
 * Condition forms are forms that are used to implement error and
 * condition handling and flow control based on errors and exceptions.
 *
 */
public final class ConditionForms extends BuiltinBase
{

   /**
    * Interned, so equals compares it against clause types parsed from source.
    */
   private final static Keyword noErrorKeyword = (Keyword)Names.intern (":no-error");

   public final void register (SystemContext context)
   {
      // The numbers are the offsets that apply switches on.
      defineFunction (context, "condition-message", 0);
      defineFunction (context, "http-error-code", 1);
      defineFunction (context, "error", 2);
      // These two are special forms, so their arguments arrive unevaluated and are evaluated later
      // in mctx.
      defineSpecial (context, "ignore-errors", 3);
      defineSpecial (context, "handler-case", 4);
   }

   protected final Datum apply (FunctionRef ref, Pair args, Environment ctx, Environment mctx)
   {
      switch (ref.offset)
      {
         default:
            throw undefinedFunction (ref);
         case 0: // condition-message
            return Environment.wrap (asCondition (evaluateArg (args, ctx)).getMessage ());
         case 1: // http-error-code
            HttpErrorCondition ce = (HttpErrorCondition)asCondition (evaluateArg (args, ctx));
            return new IntValue (ce.getErrorCode ());
         case 2: // error
            // error is overloaded to work with a single string object or as a real error operator.
            Datum first = evaluateArg (args, ctx);
            args = args.getCdr ();
            Vector forms = new Vector ();
            // An existing condition is rethrown as it is, and the remaining arguments are ignored.
            if (first instanceof ErrorValue)
               throw (ErrorValue)first;
            // A leading string is treated as the message, and the condition type defaults to the
            // symbol error.
            if (first instanceof LispString)
            {
               forms.addElement (first);
               first = Names.intern ("error");
            }
            while (args != Datum.NIL)
            {
               forms.addElement (evaluateArg (args, ctx));
               args = args.getCdr ();
            }
            // asSymbol rejects any first argument that is neither a condition, a string nor a
            // symbol.
            throw ErrorValue.create (asSymbol (first), forms.elements ());
         case 3: // ignore-errors
            return runIgnoreErrors (args, mctx);
         case 4: // handler-case
            return runHandlerCase (args, mctx);
      }
   }

   /**
    * Runs code with all Throwable's caught and ignored.
    *
    *
    * @param args the original argument list.
    * @param mctx the environment for macro evaluation.
    *
    * @return the value of the operation or nil if an
    *         error occurs.
    */
   private final static Datum runIgnoreErrors (Pair args, Environment mctx)
   {
      try
      {
         // Catching Throwable means Errors are swallowed as well and turned into nil.
         return evalForms (mctx, args);
      }
      catch (Throwable err)
      {
         return Datum.NIL;
      }
   }

   /**
    * Runs code with Condition and Exception handling code.
    *
    *
    * @param args the original argument list.
    * @param mctx the environment for macro evaluation.
    */
   private final static Datum runHandlerCase (Pair args, Environment mctx)
   {
      Datum expr = evaluateHead (args);
      Pair clauseItr = args.getCdr ();
      Datum ret;
      try
      {
         ret = expr.evaluate (mctx);
      }
      catch (Throwable err)
      {
         // Wraps every kind of throwable as a Condition. Non-Exception throwables are rebuilt as
         // an Exception, using the class name when there is no message.
         ErrorValue ce = err instanceof ErrorValue ?
                                 (ErrorValue)err : (err instanceof Exception ?
                                                         ErrorValue.wrap ((Exception)err) :
                                                         ErrorValue.wrap (new Exception ((err.getMessage () != null) ?
                                                                                                 err.getMessage () :
                                                                                                 err.getClass ().getName ()))); // make sure the message isn't null.
         while (clauseItr != Datum.NIL)
         {
            Pair clause = asList (evaluateHead (clauseItr));
            clauseItr = clauseItr.getCdr ();
            Datum type = evaluateHead (clause);
            Pair body = clause.getCdr ();
            // Keyword clauses such as :no-error are skipped when choosing an error handler.
            if (type instanceof Keyword)
               continue;
            if (ce.matches (type))
               return invokeHandler (body, ce, mctx);
         }
         // When no clause handles the condition, it is rethrown in its wrapped form.
         throw ce;
      }
      // Runs only on success. The first :no-error clause receives the value and its result
      // replaces the value.
      while (clauseItr != Datum.NIL)
      {
         Pair clause = asList (evaluateHead (clauseItr));
         clauseItr = clauseItr.getCdr ();
         Datum type = evaluateHead (clause);
         Pair body = clause.getCdr ();
         if (noErrorKeyword.equals (type))
            return invokeHandler (body, ret, mctx);
      }
      return ret;
   }

   /**
    * Invokes a handler.
    *
    *
    * @param args the handler's variable list followed by its body.
    * @param value the value bound to the handler's variable.
    * @param mctx the environment for macro evaluation.
    */
   private final static Datum invokeHandler (Pair args, Datum value, Environment mctx)
   {
      Pair valueArg = asList (evaluateHead (args));
      Pair body = args.getCdr ();
      // An empty variable list runs the body in mctx without binding anything.
      if (valueArg != Datum.NIL)
      {
         Environment child = mctx.child ();
         child.bind (asSymbol (valueArg.getCar ()), value);
         mctx = child;
      }
      return evalForms (mctx, body);
   }

   private final static Datum evalForms (Environment mctx, Pair forms)
   {
      // Returns the value of the last form, or nil when there are no forms.
      Datum value = Datum.NIL;
      while (forms != Datum.NIL)
      {
         value = forms.getCar ().evaluate (mctx);
         forms = forms.getCdr ();
      }
      return value;
   }

}
