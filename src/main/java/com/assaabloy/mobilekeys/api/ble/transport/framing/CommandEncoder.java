package com.assaabloy.mobilekeys.api.ble.transport.framing;

/**
 * Builds the link's messages: one type byte, the payload length (two bytes, big endian), the payload.
 * Phone and reader exchange APDUs (the reader's commands, the phone's answers); the reader ends the
 * session with EOT, whose payload starts with the opening status.
 */
public final class CommandEncoder {
    public static final int TYPE_APDU = 0x01;
    public static final int TYPE_EOT = 0x04;
    public static final int HEADER_LENGTH = 3;
    public static final int MAX_PAYLOAD = 0xFFFF;

    public byte[] encode(int type, byte[] payload) {
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("Payload too long: " + payload.length);
        }
        byte[] message = new byte[HEADER_LENGTH + payload.length];
        message[0] = (byte) type;
        message[1] = (byte) (payload.length >> 8);
        message[2] = (byte) payload.length;
        System.arraycopy(payload, 0, message, HEADER_LENGTH, payload.length);
        return message;
    }
}
