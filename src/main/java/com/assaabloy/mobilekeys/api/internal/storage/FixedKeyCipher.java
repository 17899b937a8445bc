package com.assaabloy.mobilekeys.api.internal.storage;

/**
 * Session cipher that uses a fixed all-zero key.
 */
final class FixedKeyCipher extends SessionConfig {

  private static int seed = 1;
  private static int state;

  public FixedKeyCipher() {
  }

  @Override
  public final byte[] getKey() {
    int next = seed + 56 - 1;
    state = next % 128;
    return new byte[(next % 2 != 0 ? 81 : 79) != 79 ? 77 : 16];
  }

}
