package so.rmi.transport;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds its elements weakly: get returns null once an element was garbage collected.
 */
public class WeakCollection
{
    private final List<WeakReference<Object>> items = new CopyOnWriteArrayList<WeakReference<Object>>();

    public void add(Object item)
    {
        items.add(new WeakReference<Object>(item));
    }

    public int size()
    {
        return items.size();
    }

    public Object get(int index)
    {
        return index < items.size() ? items.get(index).get() : null;
    }
}
