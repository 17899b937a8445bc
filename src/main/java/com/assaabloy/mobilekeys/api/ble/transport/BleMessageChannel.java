package com.assaabloy.mobilekeys.api.ble.transport;

import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket;

public interface BleMessageChannel {

    void sendMessage(LinkPacket linkPacket);

    void sendBytes(byte[] bytes);

    void receiveBytes(byte[] byteArray);

    void writeBytes(byte[] bytes);
}
