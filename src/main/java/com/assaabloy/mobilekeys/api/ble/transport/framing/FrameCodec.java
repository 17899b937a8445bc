package com.assaabloy.mobilekeys.api.ble.transport.framing;

import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a message into frames that fit one GATT write or notification, and joins received frames.
 * A frame is one header byte, then a piece of the message. The header's high bit says that more frames
 * of the message follow; its low seven bits count the frames of the message from 0.
 */
public final class FrameCodec {
    public static final int MORE_FRAMES = 0x80;
    public static final int SEQUENCE_MASK = 0x7F;
    /** The default ATT MTU (23) less the three bytes of the ATT header. */
    public static final int DEFAULT_FRAME_SIZE = 20;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int expectedSequence;

    public List<byte[]> fragment(byte[] message, int frameSize) {
        int chunk = frameSize - 1;
        if (chunk < 1) {
            throw new IllegalArgumentException("Frame size too small: " + frameSize);
        }
        List<byte[]> frames = new ArrayList<>();
        int offset = 0;
        do {
            int length = Math.min(chunk, message.length - offset);
            boolean more = offset + length < message.length;
            byte[] frame = new byte[length + 1];
            frame[0] = (byte) ((more ? MORE_FRAMES : 0) | frames.size() & SEQUENCE_MASK);
            System.arraycopy(message, offset, frame, 1, length);
            frames.add(frame);
            offset += length;
        } while (offset < message.length);
        return frames;
    }

    /** Adds a received frame; returns the whole message once its last frame came, else null. */
    public byte[] append(byte[] frame) {
        if (frame.length < 1) {
            throw new BluetoothException("Empty frame", false);
        }
        int sequence = frame[0] & SEQUENCE_MASK;
        if (sequence != (expectedSequence & SEQUENCE_MASK)) {
            reset();
            throw new BluetoothException("Frame " + sequence + " out of sequence", false);
        }
        received.write(frame, 1, frame.length - 1);
        expectedSequence++;
        if ((frame[0] & MORE_FRAMES) != 0) {
            return null;
        }
        byte[] message = received.toByteArray();
        reset();
        return message;
    }

    public boolean isReceiving() {
        return expectedSequence != 0;
    }

    public void reset() {
        received.reset();
        expectedSequence = 0;
    }
}
