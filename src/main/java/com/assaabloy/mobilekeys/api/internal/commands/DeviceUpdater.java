package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

// The checksum of the endpoint properties an earlier SDK version stored: CRC32 over the "k=v" bytes of the
// properties in their natural order.
public final class DeviceUpdater {
    private DeviceUpdater() {
    }

    public static long checksum(Map<EndpointApiProperty, String> properties) {
        CRC32 crc = new CRC32();
        for (Map.Entry<EndpointApiProperty, String> entry : new TreeMap<>(properties).entrySet()) {
            crc.update((entry.getKey() + "=" + entry.getValue()).getBytes(StandardCharsets.UTF_8));
        }
        return crc.getValue();
    }
}
