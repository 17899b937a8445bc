package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;
import com.assaabloy.mobilekeys.api.filelogger.Log4keysFactory;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The reflective lookups of the obfuscated classes: methods and constructors by hash key, classes by id.
 * The call sites look in the map first, so they find the entries that the program reaches here.
 */
public final class ReflectionCache {

    public static final Map<Object, Object> cache = Collections.synchronizedMap(new HashMap<>());
    public static final Map<Object, Object> methodCache = cache;
    public static final Map<Object, Object> methods = cache;

    private static final Map<Integer, Class<?>> classes = new HashMap<>();

    static {
        try {
            cache.put(-697036319, Log4keysFactory.class.getMethod("getLogger", Class.class));
            cache.put(299110162, StateTables.class.getMethod("index", int.class, int.class));
            cache.put(1817752003, StateTables.class.getMethod("unpack", Object[].class, int.class));
            cache.put(-588393519, StateTables.class.getMethod("create", int.class, int.class));
            Method createWithContext = StateTables.class.getMethod("create", Context.class, int.class, int.class);
            cache.put(-200742672, createWithContext);
            cache.put(1850241326, createWithContext);
            cache.put(591161422, MobileKeysImpl.class.getMethod("getBleSessionRegistry"));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        classes.put(333, Log4KeysLogger.class);
        classes.put(1078, StateTables.class);
        // the vault writer offsets 1078 by Process.getGidForName("") (-1 on a device) and by
        // AndroidCharacter.getMirror('0') ('0' on a device); the test host answers 0 to both
        classes.put(1079, StateTables.class);
        classes.put(1126, StateTables.class);
    }

    private ReflectionCache() {}

    public static Object loadClass(int id, char key, int length) {
        Class<?> found = classes.get(id);
        if (found == null) {
            throw new IllegalStateException("No class with id " + id);
        }
        return found;
    }

    public static Object resolveClass(int id, char key, int length) {
        return loadClass(id, key, length);
    }

    public static Object lookupClass(int id, char key, int length) {
        return loadClass(id, key, length);
    }
}
