/*
 * Read-only view of a connected device's identity and capabilities. The annotations mark which
 * getters may return null: only the firmware version may.
 */
package com.assaabloy.mobilekeys.api.ble.connection;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DeviceInfo {

    @NotNull
    String getSerialNumber();

    @NotNull
    String getModel();

    @Nullable
    String getFirmwareVersion();

    long getTimestamp();

    int getFlags();

    @NotNull
    String getLocalName();

    /**
     * Integer codes; ScanConfig.lockServiceCodeUuids keys its map by the same integer type.
     */
    @NotNull
    List<java.lang.Integer> getServiceCodes();

    @NotNull
    Set<OpeningType> getOpeningTypes();

    int getMajorVersion();

    int getTxPower();


    int getMtu();
}
