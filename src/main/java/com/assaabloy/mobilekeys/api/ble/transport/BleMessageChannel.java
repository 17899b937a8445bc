/*
 * Receives fragment, end-of-transmission and timeout events.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket;

public interface BleMessageChannel {

    void onTimeout(LinkPacket linkPacket);

    void onSendingFragment(byte[] bytes);

    void onFragmentReceived(byte[] byteArray);

    void onEotReceived(byte[] bytes);
}
