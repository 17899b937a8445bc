package com.assaabloy.seos.access.crypto;

public interface SymmetricKey {

    byte[] encrypt(byte[] data, byte[] iv, boolean pad);

    byte[] decrypt(byte[] data, byte[] iv, boolean pad);

    byte[] cmac(byte[] data);
}
