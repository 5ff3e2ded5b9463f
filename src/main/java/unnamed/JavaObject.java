package unnamed;

/**
 * Wraps an arbitrary Java object as a datum.
 *
 *
 */
public final class JavaObject implements Datum
{
   public JavaObject (Object value)
   {
      this.value = value;
   }

   // inherited docs.
   public final Datum evaluate(Environment context)
   {
      return this;
   }

   // inherited docs
   public final boolean equals(Object other)
   {
      // Compares by identity of the wrapped object, while hashCode uses the object's own hashCode.
      // Two wrappers of equal but distinct objects are unequal yet may hash alike.
      if (other instanceof JavaObject && ((JavaObject)other).value == this.value)
         return true;
      return false;
   }

   // inherited docs.
   public final String toString()
   {
      // Throws NullPointerException when the wrapped value is null, and so does hashCode.
      return value.toString();
   }

   // inherited docs.
   public final Object getValue()
   {
      return value;
   }

   // inherited docs.
   public final int hashCode()
   {
      return value.hashCode();
   }

   private Object value;
}
