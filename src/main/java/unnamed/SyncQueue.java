package unnamed;

import java.util.Vector;

/**
A simple synchronized FIFO queue backed by Vector.
*/
public final class SyncQueue extends Vector
{
    /**
    Appends an element at the end of the queue and returns it.
    */
    public final synchronized Object push(Object val)
    {
        // Both push and pop lock the queue, so concurrent producers and consumers keep first-in,
        // first-out order.
        addElement(val);
        return val;
    }

    /**
    Returns and removes the front element from the queue.
    Throws UnexpectedStateException if the queue is empty.
    */
    public final synchronized Object pop()
    {
        if (size() == 0)
            throw new UnexpectedStateException();
        Object _return = elementAt(0);
        removeElementAt(0);
        return _return;
    }
}
