package framework;

/**
 * An applet identifier.
 */
public final class AppletAid {

    public final byte[] bytes;

    public AppletAid(byte[] bytes) {
        this.bytes = bytes.clone();
    }
}
