package framework;

/**
 * The card runtime: transactions (one at a time, writes go straight to memory) and transient arrays.
 */
public final class ByteUtils2 {

    private static byte depth;

    private ByteUtils2() {
    }

    /** The transaction nesting depth: 0 or 1. */
    public static byte level() {
        return depth;
    }

    public static void beginTransaction() {
        if (depth != 0) {
            throw new IllegalStateException("Transaction already in progress");
        }
        depth = 1;
    }

    public static void commitTransaction() {
        if (depth == 0) {
            throw new IllegalStateException("No transaction in progress");
        }
        depth = 0;
    }

    /** Asks for unreferenced objects to be deleted; the garbage collector does it here. */
    public static void finish() {
    }

    public static byte[] makeTransientByteArray(short length, byte event) {
        return new byte[length];
    }

    /** The interface that the installed applet serverAid shares with the applet clientAid, or null. */
    public static Response getAppletShareableInterfaceObject(AppletAid serverAid, AppletAid clientAid) {
        BaseApplet server = BaseApplet.lookup(serverAid.bytes);
        return server == null ? null : server.process(clientAid);
    }
}
