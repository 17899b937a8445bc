package com.assaabloy.mobilekeys.api;

public class MobileKey {
    private final String cardNumber;

    public MobileKey(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
