package com.assaabloy.mobilekeys.api.filelogger;

import android.util.Log;

/** The SDK's logger: "{}" takes the next argument, a trailing Throwable is logged with its stack trace. */
public class Log4KeysLogger {

    private final String tag;

    public Log4KeysLogger(String name) {
        tag = name.substring(name.lastIndexOf('.') + 1);
    }

    public static Log4KeysLogger getLogger(Class<?> clazz) {
        return Log4keysFactory.getLogger(clazz);
    }

    public void trace(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    public void debug(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private void log(int level, String message, Object[] args) {
        int count = args.length;
        Throwable thrown = count > 0 && args[count - 1] instanceof Throwable ? (Throwable) args[--count] : null;
        String text = String.valueOf(message);
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (int arg = 0, at; arg < count && (at = text.indexOf("{}", from)) >= 0; arg++, from = at + 2) {
            out.append(text, from, at).append(args[arg]);
        }
        out.append(text.substring(from));
        if (thrown != null) {
            out.append('\n').append(Log.getStackTraceString(thrown));
        }
        Log.println(level, tag, out.toString());
    }
}
