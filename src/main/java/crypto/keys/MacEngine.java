package crypto.keys;

public final class MacEngine extends b.n_2 {

    public vf.s_2 engine;

    public boolean initialized;
    public gg.a_2 digest;
    public byte mode;
    public short keyBits;

    public MacEngine(byte Mode){
        this.mode = Mode;

        switch(Mode) {
            case 3: {
                this.keyBits = 32;
                this.digest = new gg.e_2();
                break;
            }
            case 4: {
                this.keyBits = 64;
                this.digest = new gg.e_2();
                break;
            }
            case 1: {
                this.keyBits = 32;
                this.digest = null;
                break;
            }
            case 2: {
                this.keyBits = 64;
                this.digest = null;
                break;
            }
            case 5: {
                this.keyBits = 32;
                this.digest = new gg.b_2();
                break;
            }
            case 6: {
                this.keyBits = 64;
                this.digest = new gg.b_2();
                break;
            }
            case 7: {
                this.keyBits = 32;
                this.digest = new gg.c_2();
                break;
            }
            case 8: {
                this.keyBits = 64;
                this.digest = new gg.c_2();
                break;
            }
            case 18: {
                this.keyBits = 128;
                this.digest = null;
                break;
            }
            default: {
                throw new b.a_2((short) 3);
            }
        }
    }

    @Override
    public short a(byte[] inBuff, short inOffset, byte[] sign, short sigOffset) {
        if (!this.initialized) {
            throw new b.a_2((short) 4);
        }
        if (this.mode != 2) {}
        this.engine.c(inBuff,inOffset, 16);
        short result = (short)this.engine.b(sign,sigOffset);
        this.engine.reset();
        return result;
    }

    @Override
    public boolean b(byte[] inBuff, short inOffset, short inLength, byte[] sign, short sigOffset, short sigLength) {
        if (!this.initialized) {
            throw new b.a_2((short) 4);
        }
        if (((this.mode == 2) || (this.mode == 1))
                && (inLength % 8 != 0)) {
            throw new b.a_2((short) 5);
        }
        this.engine.c(inBuff, inOffset, inLength);
        byte[] buffer = c.i_2.i((short) (this.keyBits/8),(byte) 1);
        this.engine.b(buffer, 0);
        this.engine.reset();

        return 0 == c.j_2.c(buffer, (short) 0,
                sign, sigOffset, (short) buffer.length);

    }

    @Override
    public void c(b.f_2 paramChannel, byte paramByte) {
        if (paramChannel == null) {
            throw new b.a_2((short) 2);
        }
        if (!paramChannel.c()) {
            throw new b.a_2((short) 2);
        }
        if (!(paramChannel instanceof BlockKey)) {
            throw new b.a_2((short) 1);
        }
        BlockKey  klock = (BlockKey)paramChannel;
        this.engine = new dg.a_2(klock.createEngine(),this.keyBits, this.digest);
        this.engine.a(klock.exportKey());
        this.initialized = true;
    }

    @Override
    public void e(byte[] inBuff, short inOffset, short inLength) {
        if (!this.initialized) {
            throw new b.a_2((short) 4);
        }
        this.engine.c(inBuff, inOffset, inLength);
    }
}
