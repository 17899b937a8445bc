package framework;

/**
 * A command APDU as the card host hands it to an applet.
 */
public final class Packet {

    private final byte[] buffer;

    public Packet(byte[] buffer) {
        this.buffer = buffer;
    }

    private byte[] outgoing = new byte[0];

    public byte[] getBuffer() {
        return buffer;
    }

    /** Sends length bytes of the buffer from offset as the response data. */
    public void setOutgoingAndSend(short offset, short length) {
        outgoing = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
    }

    /** The response data sent so far. */
    public byte[] getOutgoing() {
        return outgoing;
    }
}
