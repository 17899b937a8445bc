/*
 * Holds a key's type code and size; subclasses set both, and final getters return them.
 */
package crypto.keys;

public abstract class AbstractKey implements framework.Channel, KeyCodec {

    public byte type;
    public short length;

    @Override
    public final short getSize() {
        return this.length;
    }

    @Override
    public final byte getType() {
        return this.type;
    }

}
