/*
 * Immutable pairing of an integer code with a string value, both fields public.
 */
package com.assaabloy.mobilekeys.api.internal.cookies;

public final class KeyValue {
  public final int code;
  public final String value;

  public KeyValue(int code, String value) {
    this.code = code;
    this.value = value;
  }
}
