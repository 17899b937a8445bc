package com.assaabloy.seos.access.domain;

/**
 * A one-time password read from the ADF: the HOTP HMAC that the applet computed for its current counter.
 */
public final class OtpValue {

    private static final int DIGITS = 6;

    private final SeosHotp hotp;

    public OtpValue(SeosHotp hotp) {
        this.hotp = hotp;
    }

    public String formatted() {
        return hotp.format(DIGITS);
    }
}
