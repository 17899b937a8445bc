package com.assaabloy.mobilekeys.api.ble;

/** Posted on the event bus when a reader comes into range, is seen again, or falls silent. */
public final class ReaderVisibilityEvent {
    public enum Visibility {
        APPEARED,
        UPDATED,
        DISAPPEARED
    }

    private final Reader reader;
    private final Visibility visibility;

    private ReaderVisibilityEvent(Reader reader, Visibility visibility) {
        this.reader = reader;
        this.visibility = visibility;
    }

    public static ReaderVisibilityEvent readerAppeared(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.APPEARED);
    }

    public static ReaderVisibilityEvent readerUpdated(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.UPDATED);
    }

    public static ReaderVisibilityEvent readerDisappeared(Reader reader) {
        return new ReaderVisibilityEvent(reader, Visibility.DISAPPEARED);
    }

    public Reader getReader() {
        return reader;
    }

    public Visibility getVisibility() {
        return visibility;
    }
}
