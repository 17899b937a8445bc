package com.assaabloy.mobilekeys.api.ble.transport.framing;

import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException;

import java.util.Arrays;

/** Reads a message that CommandEncoder built. */
public final class CommandDecoder {

    public Command decode(byte[] message) {
        if (message.length < CommandEncoder.HEADER_LENGTH) {
            throw new BluetoothException("Message too short: " + message.length, false);
        }
        int length = (message[1] & 0xFF) << 8 | message[2] & 0xFF;
        if (message.length != CommandEncoder.HEADER_LENGTH + length) {
            throw new BluetoothException("Message length " + message.length + " does not match " + length, false);
        }
        return new Command(message[0] & 0xFF, Arrays.copyOfRange(message, CommandEncoder.HEADER_LENGTH, message.length));
    }

    public static final class Command {
        private final int type;
        private final byte[] payload;

        Command(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }

        public int type() {
            return type;
        }

        public byte[] payload() {
            return payload;
        }
    }
}
