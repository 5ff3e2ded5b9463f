package unnamed;

/**
 * An unchecked exception with an optional message.
 *
 */
public final class ProgramError extends RuntimeException
{
   public ProgramError ()
   {
      super ();
   }
   public ProgramError (String message)
   {
      super (message);
   }
}
