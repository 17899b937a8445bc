package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Opens a reader when the phone is held at it: its RSSI reaches the tap threshold that the reader advertises.
 * A reader is opened once per approach: again only after its RSSI fell below the threshold or it left range.
 */
public class TapOpeningTrigger extends OpeningTrigger {
    private final Context context;
    private final Set<String> opened = new HashSet<>();

    public TapOpeningTrigger(Context context) {
        this.context = context;
    }

    @Override
    protected synchronized OpeningTriggerAction onScanReceived(Reader reader) {
        if (reader.rssi() < reader.getAdvertisementPackage().serviceData.tapRssi()) {
            opened.remove(reader.address());
            return OpeningTriggerAction.noOpening();
        }
        if (!opened.add(reader.address())) {
            return OpeningTriggerAction.noOpening();
        }
        return OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY);
    }

    @Override
    protected synchronized void onSessionFinished(String readerAddress, OpeningStatus status, OpeningType type) {
        if (status == OpeningStatus.BUSY) {
            opened.remove(readerAddress);
        }
    }

    @Override
    protected synchronized void onNoReadersInRange() {
        opened.clear();
    }

    @Override
    protected synchronized void onStop() {
        opened.clear();
    }
}
