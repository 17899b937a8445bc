package crypto.keys;

import java.security.SecureRandom;

public final class BlockKey extends AbstractKey implements b.b_2 {

    public KeyValue state;

    public BlockKey(byte role, short keySize) {
        this.length = keySize;
        this.type = role;
        switch (role) {
            case 1:
            case 13: {
                this.state = new KeyValue((byte) 1);
                break;
            }
            case 3:
            case 15: {
                this.state = new KeyValue((byte) 0);
                break;
            }
            case 2:
            case 14: {
                this.state = new KeyValue((byte) 2);
                break;
            }
        }
    }

    @Override
    public final byte a(byte[] data, short offset) {
        return (byte) this.state.read(data, offset);
    }

    @Override
    public final void f(byte[] data, short offset) {
        this.state.write(data, offset, (short) (this.length / 8));
    }

    @Override
    public boolean c() {
        return this.state.set;
    }

    @Override
    public vf.g_2 exportKey() {
        if (!this.state.set) {
            throw new b.a_2((short) 2);
        }
        return new hg.q_2(this.state.bytes());
    }

    @Override
    public void importKey(vf.g_2 paramKeyData) {
        byte[] buffer = ((hg.q_2) paramKeyData).a();
        this.state.write(buffer, (short) 0, (short) buffer.length);
    }

    @Override
    public vf.r_2 generateParams(SecureRandom random) {
        return null;
    }

    public final vf.e_2 createEngine() {
        if (!this.state.set) {
            throw new b.a_2((short) 2);
        }

        vf.e_2 cipher = null;
        switch (this.type) {
            case 1:
            case 2:
            case 3: {
                if (this.length == 64) {
                    cipher = new ag.b_2();
                }
                if ((this.length == 128) || (this.length == 192)) {
                    cipher = new ag.c_2();
                }
                break;
            }

            case 13:
            case 14:
            case 15: {
                cipher = new ag.a_2();
            }
        }

        return cipher;
    }

}
