/*
 * Implements the StationUtils field updates by locking the target object's monitor. Each
 * compare-and-set compares the field by reference identity, replaces it only on a match and
 * reports whether it did. linkAfter and setOwnerThread write their field without taking any lock.
 */
package unnamed;

public final class ReferenceFieldUpdater extends StationUtils
{

    @Override
    public boolean compareAndSetTail(Describable obj, ThreadNode expect, ThreadNode update)
    {
        synchronized(obj)
        {
            // Uses identity, not equals, so an equal but distinct object counts as a mismatch.
            if(obj.tail != expect)
                return false;
            obj.tail = update;
        }
        return true;
    }

    @Override
    public boolean compareAndSetItem(Describable obj, Object expect, Object update)
    {
        synchronized(obj)
        {
            if(obj.item != expect)
                return false;
            obj.item = update;
        }
        return true;
    }

    @Override
    public boolean compareAndSetNext(Describable obj, ListenerNode expect, ListenerNode update)
    {
        synchronized(obj)
        {
            if(obj.next != expect)
                return false;
            obj.next = update;
        }
        return true;
    }

    @Override
    public void linkAfter(ThreadNode node, ThreadNode next)
    {
        node.next = next;
    }

    @Override
    public void setOwnerThread(ThreadNode node, Thread task)
    {
        node.thread = task;
    }
}
