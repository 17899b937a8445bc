/*
 * Receives one result value whose type is the interface's type parameter.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch;

public interface ResultCallback<TCallbackObject> {
  void onResult(TCallbackObject callbackObject);
}
