package crypto.keys;

public final class DigestCipher extends b.i_2 {

    public vf.o_2 engine;
    public byte mode;

    public DigestCipher(byte paramByte) {
        this.mode = paramByte;
        switch (paramByte) {
            case 1: {
                this.engine = new yf.f_2();
                break;
            }
            case 2: {
                this.engine = new yf.d_2();
                break;
            }
            case 3: {
                this.engine = new yf.e_2();
                break;
            }
            case 4: {
                this.engine = new yf.h_2();
                break;
            }
            default:
                throw new b.a_2((short) 3);
        }
    }

    @Override
    public short a(byte[] inBuff, short inOffset, short inLength, byte[] sign, short sigOffset) {
        this.engine.c(inBuff, inOffset, inLength);
        return (short) this.engine.b(sign, sigOffset);
    }

    @Override
    public void b(byte[] data, short length) {
        this.engine.c(data, (short) 28, length);
    }
}
