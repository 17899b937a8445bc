package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

// What the eligibility service knows of a device model: the features verified on it (opening type names and
// "NFC") and the RSSI compensation its readers should apply.
public final class ThunderhoofStatistics {
    private static final String NFC = "NFC";
    private static final String RSSI_COMPENSATION = "rssiCompensation";

    private final Map<String, Boolean> features;
    private final String rssiCompensation;

    public ThunderhoofStatistics(Map<String, Boolean> features, String rssiCompensation) {
        this.features = features;
        this.rssiCompensation = rssiCompensation;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Boolean> features = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                features.put(entry.getKey(), value.getAsBoolean());
            }
        }
        JsonElement rssi = object.get(RSSI_COMPENSATION);
        return new ThunderhoofStatistics(features, rssi == null ? RssiSensitivity.NORMAL.name() : rssi.getAsString());
    }

    public boolean supportsNfc() {
        return Boolean.TRUE.equals(features.get(NFC));
    }

    public RssiSensitivity rssiCompensation() {
        return RssiSensitivity.valueOf(rssiCompensation);
    }

    public boolean supportsOpeningType(OpeningType type) {
        return Boolean.TRUE.equals(features.get(type.name()));
    }
}
