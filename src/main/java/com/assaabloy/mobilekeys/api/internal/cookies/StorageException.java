/*
 * Checked exception for storage failures, built from a message and an optional cause.
 */
package com.assaabloy.mobilekeys.api.internal.cookies;

public final class StorageException extends Exception {
  public StorageException(String message) {
    super(message);
  }

  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
