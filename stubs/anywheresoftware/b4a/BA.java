// Stand-in for the host app's runtime class BA, which no registry serves. It holds only what
// BasicLib calls. The host object handed to the constructor is the host app: its public methods
// are its subs, found by name ignoring case.
package anywheresoftware.b4a;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BA
{
    public @interface Version { float value(); }

    public @interface Author { String value(); }

    public @interface ShortName { String value(); }

    /** Posts to the main thread. */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private final Object host;

    public BA(Object host)
    {
        this.host = host;
    }

    private Method findsub(String sub)
    {
        for (Method m : host.getClass().getMethods())
            if (m.getName().equalsIgnoreCase(sub)) return m;
        return null;
    }

    public boolean subExists(String sub)
    {
        return findsub(sub) != null;
    }

    /** Calls the host's sub named event with params and returns its result, or null where there is none. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingTarget, Object... params)
    {
        Method m = findsub(event);
        if (m == null) return null;
        try
        {
            return m.invoke(host, params);
        } catch (InvocationTargetException e)
        {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Posts the same call as raiseEvent2 to the main thread. */
    public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event, boolean throwErrorIfMissingTarget, Object[] params)
    {
        handler.post(() -> raiseEvent2(sender, false, event, throwErrorIfMissingTarget, params));
    }
}
