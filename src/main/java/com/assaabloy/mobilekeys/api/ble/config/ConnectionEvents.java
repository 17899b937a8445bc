package com.assaabloy.mobilekeys.api.ble.config;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

/** A reader connection event on the event bus: opened, closed with a result, or failed. */
public final class ConnectionEvents {
    private enum Kind {
        OPENED,
        CLOSED,
        FAILED
    }

    private final Kind kind;
    private final Reader reader;
    private final OpeningType type;
    private final OpeningResult result;
    private final OpeningStatus status;

    private ConnectionEvents(Kind kind, Reader reader, OpeningType type, OpeningResult result, OpeningStatus status) {
        this.kind = kind;
        this.reader = reader;
        this.type = type;
        this.result = result;
        this.status = status;
    }

    public static ConnectionEvents opened(Reader reader, OpeningType type) {
        return new ConnectionEvents(Kind.OPENED, reader, type, null, null);
    }

    public static ConnectionEvents closed(Reader reader, OpeningResult result) {
        return new ConnectionEvents(Kind.CLOSED, reader, result.getOpeningType(), result, result.getOpeningStatus());
    }

    public static ConnectionEvents failed(Reader reader, OpeningType type, OpeningStatus status) {
        return new ConnectionEvents(Kind.FAILED, reader, type, null, status);
    }

    /** Hands the event to the listener method of its kind. */
    public void deliverTo(ReaderConnectionListener listener) {
        switch (kind) {
            case OPENED:
                listener.onReaderConnectionOpened(reader, type);
                break;
            case CLOSED:
                listener.onReaderConnectionClosed(reader, result);
                break;
            default:
                listener.onReaderConnectionFailed(reader, type, status);
                break;
        }
    }
}
