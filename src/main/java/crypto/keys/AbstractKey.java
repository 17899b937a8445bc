package crypto.keys;

public abstract class AbstractKey implements framework.Channel, KeyCodec {

    public byte type;
    public short length;

    @Override
    public final short g() {
        return this.length;
    }

    @Override
    public final byte h() {
        return this.type;
    }

}
