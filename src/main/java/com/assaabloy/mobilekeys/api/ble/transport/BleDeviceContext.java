package com.assaabloy.mobilekeys.api.ble.transport;

/** How the phone connects to a reader over GATT. */
public interface BleDeviceContext {

    boolean autoConnect();

    int transportFlags();

    int physicalFlags();

    boolean shouldNegotiateMtu();

    /** The connection priority asked for once connected; NONE asks for none. */
    enum ConnectionMode {
        NONE(-1),
        BALANCED(0),
        HIGH(1),
        LOW_POWER(2);

        private final int priority;

        ConnectionMode(int priority) {
            this.priority = priority;
        }

        public int priority() {
            return priority;
        }
    }
}
