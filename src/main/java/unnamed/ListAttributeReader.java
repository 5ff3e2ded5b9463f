package unnamed;

import java.util.Enumeration;

/**
 * Reads attributes given as a list of the form
 * (:attr1 value1 :attr2 value2 ...).
 * <p>
 * Values are evaluated in the evaluation context, if one is given,
 * each time they are read.
 *
 */
public final class ListAttributeReader implements AttributeSource, Enumeration
{
   /** The object registry for an object hierarchy being created. */
   private ObjectRegistry context;

   /** The evaluation context for the attributes. */
   Environment evalContext;

   /** All attributes as a pair. */
   Pair attributes;

   /** The next attribute. */
   private Pair cursor;

   /**
    * Creates a parser for a pair of attributes.
    *
    *
    * @param attributes attributes in the form (:attr1 value1 :attr2 value2 ...).
    * @param evalContext the evaluation context for the attribute values.
    * @param context object registry used to look up objects by name.
    */
   public ListAttributeReader (Pair attributes, Environment evalContext,
                           ObjectRegistry context)
   {
      // Attributes are expected to alternate as symbol and value, starting with a symbol.
      this.attributes = attributes;
      // The cursor starts on the first name cell and moves two cells per attribute.
      this.cursor = attributes;
      // A null evalContext makes every lookup return the value form unevaluated.
      this.evalContext = evalContext;
      // Only getReference uses the registry.
      this.context = context;
   }

   ////////////////////////////// ENUMERATION METHODS ////////////////////////////////

   /**
    * Returns true if there are more attributes.
    */
   public final boolean hasMoreElements ()
      {return cursor.getCdr () != Datum.NIL ? true : false;}

   /**
    * Returns the next attribute as a string.
    */
   public final Object nextElement ()
   {
      // The cursor moves before the cast, so a non-symbol key throws with the cursor already past
      // it.
      Datum old = cursor.getCar ();
      // Steps over the name and its value to reach the next name.
      cursor = cursor.getCdr().getCdr();
      // Throws ClassCastException if the key position does not hold a symbol.
      return ((LispSymbol)old).getName();
   }

   /**
    * Resets the attribute reader so it can be re-iterated over.
    */
   public final Enumeration keys ()
      {cursor = this.attributes; return this;}

   ////////////////////////////// PUBLIC INTERFACE ///////////////////////////////////

   /**
    * Returns true if the specified attribute was defined.
    */
   public final boolean hasAttribute (String attribute)
   {
      // Values are evaluated on every lookup, so this check may run side effects. A value of nil
      // still counts as present.
      return lookupValue (attribute) != null ? true : false;
   }

   /**
    * Returns the value of an attribute.
    * <p>
    * Symbols are returned as their names, strings as their values and
    * procedures as themselves.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    *
    * @return the attribute value or <tt>null</tt> if it is not defined or nil.
    *
    * @throws ClassCastException if the value is of any other type.
    */
   public final Object getObject (String attribute)
   {
      Datum value;
      // Both a missing attribute and an explicit nil give null.
      if ((value = lookupValue (attribute)) == null || value == Datum.NIL)
         return null;
      if (value instanceof LispSymbol)
         return value.toString ();
      else if (value instanceof LispString)
         return ((LispString)value).value;
      else if (value instanceof Procedure)
         return value;
      else
         throw new ClassCastException (value + " is not of type (or symbol string function).");
   }

   /**
    * Returns the value of an attribute. This method unlike
    * {@link #getObject} returns the value as it is.
    */
   public final Object getRawValue (String attribute)
   {
      // Null means absent and NIL means an explicit nil. A present value is already evaluated when
      // evalContext is set.
      return lookupValue (attribute);
   }

   /**
    * Returns the value of a required flag.  A flag is specified as
    * true if it is non-nil.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    *
    * @return true if the flag is non-nil.
    *
    * @throws IllegalArgumentException if the flag is not specified.
    */
   public final boolean getRequiredBoolean (String attribute)
   {
      Datum value;
      // Nil passes this check. Only a missing attribute throws here.
      if ((value = lookupValue (attribute)) == null)
         throw new IllegalArgumentException ("Missing attribute '" + attribute + "'.");
      // Only an explicit nil value gives false. Any other value gives true.
      return (value != Datum.NIL) ? true : false;
   }

   /**
    * Returns the value of an optional flag.
    * <p>
    * This is like {@link #getRequiredBoolean} but allows the flag to be
    * unspecified and returns the passed in default if
    * it is not defined.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    * @param defaultValue value to return if the flag is not specified.
    *
    * @return true if the flag is non-nil.
    */
   public final boolean getBoolean (String attribute, boolean defaultValue)
   {
      Datum value;
      // An explicit nil gives false even when defaultValue is true.
      if ((value = lookupValue (attribute)) == null)
         return defaultValue;
      return (value != Datum.NIL) ? true : false;
   }

   /**
    * Returns the value of a required integer argument.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    *
    * @return the attribute value if it is an integer.
    *
    * @throws IllegalArgumentException if the attribute is not specified.
    * @throws ClassCastException if the attribute is not an integer.
    */
   public final int getRequiredInt (String attribute)
      {return ((IntValue)requireValue (attribute)).value;}

   /**
    * Returns the value of an optional integer argument.
    * This is like {@link #getRequiredInt} but allows the attribute
    * to be unspecified and returns the passed in default if
    * it is not defined.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    * @param defaultValue value to return if the attribute is not specified.
    *
    * @return the attribute value if it is an integer or <tt>defaultValue</tt>
    *         if it is not specified.
    *
    * @throws ClassCastException if the attribute is not an integer.
    */
   public final int getInt (String attribute, int defaultValue)
   {
      Datum value;
      if ((value = lookupValue (attribute)) == null || value == Datum.NIL)
         return defaultValue;
      // Nil falls back to the default here, unlike getRequiredInt, which rejects it.
      return ((IntValue)value).value;
   }

   /**
    * Returns the value of a required String argument.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    *
    * @return the attribute value if it is a string.
    *
    * @throws IllegalArgumentException if the attribute is not specified.
    * @throws ClassCastException if the attribute is not a string.
    */
   public final String getRequiredString (String attribute)
      {return symbolOrStringName (requireValue (attribute));}

   /**
    * Returns the value of an optional String argument.
    * This is like {@link #getRequiredString} but allows the attribute
    * to be unspecified and returns the passed in default if
    * it is not defined.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    * @param defaultString value to return if the attribute is not specified.
    *
    * @return the attribute value if it is a string or <tt>defaultString</tt>
    *         if it is not specified.
    *
    * @throws ClassCastException if the attribute is not a string.
    */
   public final String getString (String attribute, String defaultString)
   {
      Datum value;
      // Nil gives defaultString, just as a missing attribute does.
      if ((value = lookupValue (attribute)) == null || value == Datum.NIL)
         return defaultString;
      return symbolOrStringName (value);
   }

   /**
    * Returns the value of an Attribute specified by reference.
    * This is like {@link #getObject} but allows the attribute
    * to be unspecified and returns the passed in default if
    * it is not defined.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    * @param defaultPane value to return if the attribute is not specified.
    *
    * @return the attribute value if it is an Attribute, the object registered
    *         under the name if it is a string, or <tt>defaultPane</tt>
    *         if it is not specified.
    *
    * @throws java.lang.ClassCastException if the value is neither a string nor an Attribute.
    */
   public final Attribute getReference (String attribute, Attribute defaultPane)
   {
      Datum value;
      // Nil counts as unspecified here.
      if ((value = lookupValue (attribute)) == null || value == Datum.NIL)
         return defaultPane;
      // A string value is taken as a name and looked up in the registry. The registry result is
      // returned even if it is null.
      Object v = value.getValue();
      if (v instanceof String)
         return context.getObject((String)v);
      else if (v instanceof Attribute)
         return (Attribute)v;
      else
      	 throw new ClassCastException (v + " is not of type (or string pane).");
   }

   public final String toString()
   {
	   // Prints the attribute list as given, without evaluating any value.
	   return attributes.toString();
   }

   //////////////////////////////////////////////////////////////////////////////////////////////////


   /**
    * Returns the value of an attribute.
    *
    *
    * @param name name of the attribute.
    *
    * @return the attribute value, or <tt>null</tt> if it is not defined.
    */
   private Datum lookupValue (String name)
   {
      // Always starts from the head. The enumeration cursor is neither used nor moved.
      Pair itr = this.attributes;
      while (itr != Datum.NIL)
      {
         // Entries are scanned from the front and the first matching name wins, so later
         // duplicates are ignored.
         if (((LispSymbol)itr.getCar ()).getName ().equals (name))
         {
            Datum value = itr.getCdr ().getCar ();
            // Evaluation happens on every lookup rather than being cached, so each read sees the
            // current context.
            return evalContext != null ? value.evaluate (evalContext) : value;
         }
         // Every name must be a symbol or the cast above throws ClassCastException.
         itr = itr.getCdr ().getCdr ();
      }
      // Null, never NIL, signals absence, so callers can tell a missing attribute from an explicit
      // nil.
      return null;
   }

   /**
    * Returns the value of a required argument.
    *
    *
    * @param attribute the name of the attribute without the leading colon.
    *
    * @return the attribute value.
    *
    * @throws IllegalArgumentException if the attribute is not specified or is nil.
    */
   private final Datum requireValue (String attribute)
   {
      // Both missing and nil are refused, so getRequiredInt and getRequiredString never see nil.
      Datum value;
      if ((value = lookupValue (attribute)) == null)
         throw new IllegalArgumentException ("Missing attribute '" + attribute + "'.");
      else if (value == Datum.NIL)
         throw new IllegalArgumentException ("Invalid argument value " + value + " for " + attribute);
      return value;
   }

   /**
    * Returns the string value of a symbol or string.
    */
   private final static String symbolOrStringName (Datum value)
   {
      // Symbols use toString rather than getName.
      if (value instanceof LispSymbol)
         return value.toString ();
      else if (value instanceof LispString)
         return ((LispString)value).value;
      else
         throw new ClassCastException (value + " is not of type (or symbol string).");
   }

}
