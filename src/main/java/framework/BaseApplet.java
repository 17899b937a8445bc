package framework;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A Java Card applet: what the card host calls.
 */
public abstract class BaseApplet {

    // The card's registry: the applets installed so far, by AID.
    private static final Map<String, BaseApplet> installed = new HashMap<>();

    private byte[] registeredAid;

    /** Handles one APDU. */
    public abstract void onEvent(Packet apdu);

    /** The shareable interface for a client applet, or null when it is refused. */
    public Response process(AppletAid clientAid) {
        return null;
    }

    /** Registers the applet under the AID at offset in data. */
    public final void register(byte[] data, short offset, short length) {
        registeredAid = new byte[length];
        System.arraycopy(data, offset, registeredAid, 0, length);
        synchronized (installed) {
            installed.put(Arrays.toString(registeredAid), this);
        }
    }

    /** The installed applet with this AID, or null. */
    public static BaseApplet lookup(byte[] aid) {
        synchronized (installed) {
            return installed.get(Arrays.toString(aid));
        }
    }

    /** Deletes every installed applet, as a card reset of the software secure element does. */
    public static void uninstallAll() {
        synchronized (installed) {
            installed.clear();
        }
    }
}
