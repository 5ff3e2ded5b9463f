/*
 * A Runnable subtype with no members of its own.
 */
package unnamed;

public interface RunnableTask extends Runnable
{
}
