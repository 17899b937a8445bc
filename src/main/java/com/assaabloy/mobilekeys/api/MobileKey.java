package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.nio.charset.StandardCharsets;

public class MobileKey {
    private final String cardNumber;
    private final KeyIdentifier identifier;

    public MobileKey(String cardNumber) {
        this.cardNumber = cardNumber;
        this.identifier = null;
    }

    /** A key as the credential applet lists it: its ADF's OID and metadata, whose text is the card number. */
    public MobileKey(Oid oid, Metadata metadata) {
        this.cardNumber = metadata == null ? null : new String(metadata.seosData(), StandardCharsets.UTF_8);
        this.identifier = new KeyIdentifier(oid);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public KeyIdentifier getIdentifier() {
        return identifier;
    }
}
