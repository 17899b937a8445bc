package crypto.keys;

public final class HybridCipher extends r2.a_2 {

    public byte algorithm = 13;

    public boolean initialized;

    public vf.f_2 engine;

    public HybridCipher() {
    }

    @Override
    public short a(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if (!this.initialized) {
            throw new b.a_2((short) 4);
        }
        int decrypted = (short) this.engine.f(inBuff, inOffset, inLength, outBuff, outOffset);
        try {
            decrypted += this.engine.a(outBuff, outOffset + decrypted);
        } catch (Exception exception) {
            throw new b.a_2((short) 5);
        }
        return (short) decrypted;
    }

    @Override
    public void d(b.f_2 paramChannel, byte paramByte) {
        initEngine(paramChannel);
        this.engine.e(paramByte == 2, ((BlockKey) paramChannel).exportKey());
        this.initialized = true;
    }

    @Override
    public void b(b.f_2 paramChannel, byte paramByte, byte[] paramArrayOfByte, short paramShort) {
        switch (this.algorithm) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                throw new b.a_2((short) 1);
            }
        }
        initEngine(paramChannel);
        byte[] iv = c.i_2.i((short) 16, (byte) 1);
        c.j_2.e(paramArrayOfByte, paramShort, iv, (short) 0, (short) 16);
        this.engine.e(paramByte == 2, new hg.r_2(((BlockKey) paramChannel).exportKey(), iv));
        this.initialized = true;
    }

    @Override
    public short c(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if (!this.initialized) {
            throw new b.a_2((short) 4);
        }
        return (short) this.engine.f(inBuff, inOffset, inLength, outBuff, outOffset);
    }

    public final void initEngine(b.f_2 paramChannel) {
        if (paramChannel == null) {
            throw new b.a_2((short) 2);
        }
        if (!paramChannel.c()) {
            throw new b.a_2((short) 2);
        }
        if (!(paramChannel instanceof BlockKey)) {
            throw new b.a_2((short) 1);
        }
        BlockKey gson = (BlockKey) paramChannel;
        switch (this.algorithm) {
            case 5:
                this.engine = new vf.f_2(gson.createEngine());
                break;
            case 1:
                this.engine = new vf.f_2(new eg.c_2(gson.createEngine()));
                break;
            case 6:
                this.engine = new gg.d_2(gson.createEngine(), new gg.e_2());
                break;
            case 7:
                this.engine = new gg.d_2(gson.createEngine(), new gg.b_2());
                break;
            case 8:
                this.engine = new gg.d_2(gson.createEngine(), new gg.c_2());
                break;
            case 2:
                this.engine = new gg.d_2(new eg.c_2(gson.createEngine()), new gg.e_2());
                break;
            case 3:
                this.engine = new gg.d_2(new eg.c_2(gson.createEngine()), new gg.b_2());
                break;
            case 4:
                this.engine = new gg.d_2(new eg.c_2(gson.createEngine()), new gg.c_2());
                break;
            case 13:
                this.engine = new vf.f_2(new eg.c_2(gson.createEngine()));
                break;
            case 14:
                // The engine is built, but this mode is still rejected.
                this.engine = new vf.f_2(gson.createEngine());
                throw new b.a_2((short) 3);
            default:
                throw new b.a_2((short) 3);
        }
    }
}
