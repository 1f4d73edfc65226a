package so.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept per thread: each thread sees only its own context.
 */
public final class Context
{
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static Context getThreadContext()
    {
        return CONTEXT.get();
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value)
    {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The value stored under key when it is of the given type, else null.
     */
    public Object get(String key, Class<?> type)
    {
        final Object value = values.get(key);
        return type.isInstance(value) ? value : null;
    }
}
