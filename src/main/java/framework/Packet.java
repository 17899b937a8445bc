package framework;

/**
 * A command APDU as the card host hands it to an applet.
 */
public final class Packet {

    private final byte[] buffer;

    public Packet(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
