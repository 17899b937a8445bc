/*
 * Callback run without arguments when an observed state changes.
 */
package com.assaabloy.mobilekeys.api.internal.connectivity;

public interface StateListener {
  void onChange();
}
