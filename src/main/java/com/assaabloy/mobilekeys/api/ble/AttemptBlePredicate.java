package com.assaabloy.mobilekeys.api.ble;

public interface AttemptBlePredicate {
    boolean attemptBle(Reader reader, OpeningType openingType);
}
