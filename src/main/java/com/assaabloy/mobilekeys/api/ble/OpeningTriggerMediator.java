package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.config.OpeningPolicy;
import com.assaabloy.mobilekeys.api.ble.config.ScanDecision;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The root opening trigger of a scan configuration: holds the triggers and passes the scanner's news to each. */
public final class OpeningTriggerMediator {
    private final Set<OpeningTrigger> triggers = new CopyOnWriteArraySet<>();
    private BleScanner bleScanner;

    public void add(OpeningTrigger trigger) {
        trigger.setBleScanner(bleScanner);
        triggers.add(trigger);
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
        trigger.setBleScanner(null);
    }

    public void addAll(List<OpeningTrigger> openingTriggers) {
        for (OpeningTrigger trigger : openingTriggers) {
            add(trigger);
        }
    }

    /** Joins the triggers to the scanner that opens their readers. */
    public void create(BleScanner scanner) {
        bleScanner = scanner;
        for (OpeningTrigger trigger : triggers) {
            trigger.setBleScanner(scanner);
        }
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

    public void start() {
        for (OpeningTrigger trigger : triggers) {
            trigger.onStart();
        }
    }

    public void stop() {
        for (OpeningTrigger trigger : triggers) {
            trigger.onStop();
        }
    }

    /** The scanner stopped for good: the triggers stay, their scanner goes. */
    public void destroy() {
        stop();
        create(null);
    }

    public void sessionFinished(String readerAddress, OpeningStatus status, OpeningType type) {
        for (OpeningTrigger trigger : triggers) {
            trigger.onSessionFinished(readerAddress, status, type);
        }
    }

    /**
     * Asks each trigger about a scanned reader; the first that wants it opened decides, and OpeningPolicy picks
     * how: over BLE, over the network (with or without falling back to BLE), or not at all.
     */
    public Decision onScanReceivedInternal(Context context, Reader reader) {
        for (OpeningTrigger trigger : triggers) {
            OpeningTriggerAction action = trigger.onScanReceived(reader);
            if (action == null || action.reader() == null) {
                continue;
            }
            ScanDecision[] decision = {ScanDecision.NONE};
            boolean ble = OpeningPolicy.shouldUseBle(context, trigger, action.openingType(), action.reader(),
                    (networkReader, type, fallbackToBle) -> decision[0] =
                            fallbackToBle ? ScanDecision.NETWORK_WITH_FALLBACK : ScanDecision.NETWORK_ONLY,
                    () -> decision[0] = ScanDecision.NONE);
            return new Decision(ble ? ScanDecision.BLE : decision[0], action);
        }
        return new Decision(ScanDecision.NONE, OpeningTriggerAction.noOpening());
    }

    public static final class Decision {
        private final ScanDecision decision;
        private final OpeningTriggerAction action;

        Decision(ScanDecision decision, OpeningTriggerAction action) {
            this.decision = decision;
            this.action = action;
        }

        public ScanDecision decision() {
            return decision;
        }

        public OpeningTriggerAction action() {
            return action;
        }
    }
}
