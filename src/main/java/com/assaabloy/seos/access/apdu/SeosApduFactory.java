package com.assaabloy.seos.access.apdu;

public final class SeosApduFactory {

    private SeosApduFactory() {
    }

    /** SELECT by AID, first or only occurrence, FCI returned. */
    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 0);
    }
}
