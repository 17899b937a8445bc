/*
 * Contract for an object that accepts state listeners, reports activity and can be disposed.
 */
package com.assaabloy.mobilekeys.api.internal.connectivity;

public interface ListenerHost {
  void addListener(StateListener listener);
  boolean isActive();
  void dispose();
}
