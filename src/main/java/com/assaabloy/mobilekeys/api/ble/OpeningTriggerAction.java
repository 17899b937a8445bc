package com.assaabloy.mobilekeys.api.ble;

/** What a trigger wants done with a scanned reader: open it with an opening type, or nothing. */
public final class OpeningTriggerAction {
    private static final OpeningTriggerAction NO_OPENING = new OpeningTriggerAction(null, null);

    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(Reader reader, OpeningType openingType) {
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(reader, openingType);
    }

    public static OpeningTriggerAction noOpening() {
        return NO_OPENING;
    }

    public Reader reader() {
        return reader;
    }

    public OpeningType openingType() {
        return openingType;
    }

    public String action() {
        return reader == null ? "no opening" : "open reader";
    }

    public String getReaderAddress() {
        return reader == null ? null : reader.address();
    }
}
