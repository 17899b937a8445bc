package com.assaabloy.mobilekeys.api.ble;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The root opening trigger of a scan configuration: holds the triggers and passes the scanner's news to each. */
public final class OpeningTriggerMediator {
    private final Set<OpeningTrigger> triggers = new CopyOnWriteArraySet<>();

    public void add(OpeningTrigger trigger) {
        triggers.add(trigger);
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }

    public void addAll(List<OpeningTrigger> openingTriggers) {
        triggers.addAll(openingTriggers);
    }

    public void readersInRange() {
        for (OpeningTrigger trigger : triggers) {
            trigger.onReadersInRange();
        }
    }

    public void noReadersInRange() {
        for (OpeningTrigger trigger : triggers) {
            trigger.onNoReadersInRange();
        }
    }
}
