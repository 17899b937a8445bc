/*
 * Builds a BleSession for each createSession call. The caller supplies the device context, message
 * channel, task scheduler and session provider. Each session also gets its own new frame codec,
 * command encoder, command decoder and timer scheduler.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler;
import com.assaabloy.mobilekeys.api.ble.link.session.BleSession;
import com.assaabloy.mobilekeys.api.ble.timer.TimerScheduler;
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandDecoder;
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandEncoder;
import com.assaabloy.mobilekeys.api.ble.transport.framing.FrameCodec;

public final class BleSessionFactory {

    private final boolean secure;

    public BleSessionFactory() {
        secure = false;
    }

    public final BleConnection createSession(
            BleDeviceContext deviceContext,
            BleMessageChannel messageChannel,
            TaskScheduler taskScheduler,
            SessionProvider sessionProvider) {

        // Fresh helper instances per call keep codec and timer state separate between sessions.
        return new BleSession(messageChannel,
                new FrameCodec(),
                sessionProvider,
                taskScheduler,
                deviceContext,
                new CommandEncoder(),
                new CommandDecoder(),
                new TimerScheduler());

    }
}
