package com.assaabloy.mobilekeys.api;

/** Receives the events that EventBus delivers for the class it was registered with. */
public interface EventReceiver {
    void onEvent(Object event);
}
