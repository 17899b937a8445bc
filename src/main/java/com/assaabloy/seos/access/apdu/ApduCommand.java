package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * A command APDU: CLA INS P1 P2, then optional data (short Lc) and optional Le.
 */
public final class ApduCommand {

    private static final byte INS_SELECT = (byte) 0xA4;

    private final byte[] header;
    public final byte[] data;
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        this.header = new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2};
        this.data = data == null ? new byte[0] : ArrayUtils.copy(data);
        this.le = le;
    }

    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("An APDU has at least four bytes");
        }
        if (apdu.length == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, null);
        }
        if (apdu.length == 5) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, apdu[4] & 0xFF);
        }
        int lc = apdu[4] & 0xFF;
        if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
            throw new IllegalArgumentException("APDU length does not match Lc: " + HexUtils.toHex(apdu));
        }
        Integer le = apdu.length == 6 + lc ? apdu[5 + lc] & 0xFF : null;
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], Arrays.copyOfRange(apdu, 5, 5 + lc), le);
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    public byte[] getHeader() {
        return ArrayUtils.copy(header);
    }

    public byte ins() {
        return header[1];
    }

    public boolean isSelectAid() {
        return header[1] == INS_SELECT && header[2] == 0x04;
    }

    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(header);
        if (data.length > 0) {
            out.write((byte) data.length).write(data);
        }
        if (le != null) {
            out.write((byte) (int) le);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return HexUtils.toHex(toBytes());
    }
}
