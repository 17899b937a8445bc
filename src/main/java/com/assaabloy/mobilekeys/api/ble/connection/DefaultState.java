/*
 * Supplies one shared Token built with marker 0. The public constructor ignores its marker, so
 * every Token is identical.
 */
package com.assaabloy.mobilekeys.api.ble.connection;

import org.jetbrains.annotations.NotNull;

public final class DefaultState {

    @NotNull
    public static final Token instance = new Token((byte) 0);


    public static final class Token {
        public Token(byte marker) {
            this();
        }

        private Token() {
        }
    }
}
