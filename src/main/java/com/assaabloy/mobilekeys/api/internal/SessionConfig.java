package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.seos.access.domain.SeosTag;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The session configuration object that the TSM writes on the empty Seos at setup: the code of its environment
 * (one byte) and the URL of its server (UTF-8).
 */
public final class SessionConfig {
    public static final SeosTag OBJECT_TAG = new SeosTag(0xDF32);
    public static final SessionConfig DEFAULT = new SessionConfig(0, null);

    private final int environmentCode;
    private final String server;

    public SessionConfig(int environmentCode, String server) {
        this.environmentCode = environmentCode;
        this.server = server;
    }

    public static SessionConfig parse(byte[] data) {
        if (data.length == 0) {
            throw new IllegalArgumentException("Empty session configuration");
        }
        return new SessionConfig(data[0] & 0xFF, new String(Arrays.copyOfRange(data, 1, data.length), StandardCharsets.UTF_8));
    }

    public byte[] toBytes() {
        byte[] url = server == null ? new byte[0] : server.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[1 + url.length];
        data[0] = (byte) environmentCode;
        System.arraycopy(url, 0, data, 1, url.length);
        return data;
    }

    public int environmentCode() {
        return environmentCode;
    }

    public String server() {
        return server;
    }
}
