package framework;

/**
 * A Java Card applet: what the card host calls.
 */
public abstract class BaseApplet {

    private byte[] registeredAid;

    /** Handles one APDU. */
    public abstract void onEvent(Packet apdu);

    /** The shareable interface for a client applet, or null when it is refused. */
    public Response process(AppletAid clientAid) {
        return null;
    }

    /** Registers the applet under the AID at offset in data. */
    public final void decodeCodes(byte[] data, short offset, short length) {
        registeredAid = new byte[length];
        System.arraycopy(data, offset, registeredAid, 0, length);
    }
}
