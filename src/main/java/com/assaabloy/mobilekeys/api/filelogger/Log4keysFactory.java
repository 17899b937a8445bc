/*
 * Hands out one logger per name, creating it on the first request and returning that same instance
 * on every later request. A new logger is built through a constructor that takes a String. That
 * constructor is looked up reflectively once and stored in a shared cache under a fixed key, so
 * later creations reuse it. Creation failures are rethrown unchecked, using the underlying cause
 * when there is one.
 */
package com.assaabloy.mobilekeys.api.filelogger;

import android.text.TextUtils;
import android.view.View;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class Log4keysFactory {

    private static final Map<String, Log4KeysLogger> loggerMap = new HashMap<String, Log4KeysLogger>();

    public static Log4KeysLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static Log4KeysLogger getLogger(String name) {
        Log4KeysLogger ret;
        // Holding the lock across the check and the put makes two threads asking for the same new
        // name receive one shared instance.
        synchronized (loggerMap) {
            if (!loggerMap.containsKey(name)) {
                Log4KeysLogger logger = newLog4KeysLogger(name);
                loggerMap.put(name, logger);
            }
            ret = loggerMap.get(name);
        }
        return ret;
    }

    private static Log4KeysLogger newLog4KeysLogger(String name) {
        try {
            // The logger constructor is resolved reflectively once and kept in the shared cache
            Map cache = ReflectionCache.cache;
            Object constructor = cache.get(-1508150690);
            if (constructor == null) {
                constructor = ((Class) ReflectionCache.loadClass(View.combineMeasuredStates(0, 0) + 333,
                        (char) (android.os.Process.myTid() >> 22), 45 - TextUtils.indexOf("", '0', 0, 0)))
                        .getDeclaredConstructor(String.class);
                cache.put(-1508150690, constructor);
            }
            Object ret = ((Constructor) constructor).newInstance(name);
            return (Log4KeysLogger) ret;

        } catch (Throwable e) {
            // Constructor.newInstance wraps an exception thrown inside the constructor in
            // InvocationTargetException, so the cause is thrown to surface the original error.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(e);
        }
    }

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private Log4keysFactory() {}

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so any throwable passes without a throws clause; the
        // return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
