package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/** The scanner as opening triggers see it: the readers in range, and opening one of them. */
public interface BleScanner {
    List<Reader> listReaders();

    void open(Reader reader, OpeningType type);

    void openNetwork(Reader reader, OpeningType type, boolean fallbackToBle);

    ReaderConnectionListener getReaderConnectionListener();

    ScanConfiguration getScanConfiguration();
}
