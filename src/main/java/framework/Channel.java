package framework;

/**
 * A key: whether it is initialized, its size in bits, its type.
 */
public interface Channel {

    boolean isInitialized();

    short getSize();

    byte getType();
}
