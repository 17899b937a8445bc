package com.assaabloy.mobilekeys.common.codec;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Closes a caller-filled list of Closeable objects as one unit, the last added first. Each entry's
 * close is tried even after earlier failures. The first failure seen is rethrown unchecked once
 * the walk ends, and later failures are dropped.
 */
public final class CompositeCloseable implements Closeable {
    /**
     * Public and mutable: callers add entries directly, a null entry fails only during close, and
     * an entry added twice is closed twice.
     */
    @NotNull
    public List<Closeable> closeables = new ArrayList<>();

    // Closes all entries in reverse order, then rethrows the first failure.
    @Override
    public final void close() {
        try {
            List<Closeable> closeables = this.closeables;
            boolean empty = closeables.isEmpty();
            Throwable throwable = null;
            if (!empty) {
                // Starting the iterator at size() puts it after the last element, so previous()
                // walks from the end down to index 0.
                ListIterator<Closeable> iterator = closeables.listIterator(closeables.size());
                while (iterator.hasPrevious()) {
                    Closeable closeable = iterator.previous();
                    try {
                        closeable.close();
                    } catch (Throwable exception) {
                        // Only the first caught failure is kept; since the walk runs backward,
                        // that is the failure with the highest index.
                        if (throwable == null) {
                            throwable = exception;
                        }
                    }
                }
            }
            if (throwable != null) {
                throw throwable;
            }
        } catch (Throwable undeclared) {
            // A checked IOException from an entry escapes through rethrow even though close()
            // declares no exceptions.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the original throwable is thrown; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
