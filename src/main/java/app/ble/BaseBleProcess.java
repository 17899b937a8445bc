package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import key.DigitalKey;

/**
 * A protocol version's exchange with the lock over the connected GATT service. {@link #start} begins it; a session
 * that is not over within {@link #SESSION_MILLIS} is stopped.
 */
public abstract class BaseBleProcess {
    static final long SESSION_MILLIS = 8_000;

    private final Context context;
    private final JustinBleService bleService;
    private final JustinProcessStatus justinProcessStatus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::stopSession;
    private DigitalKey digitalKey;
    private BroadcastReceiver receiver;
    private boolean busy;

    protected BaseBleProcess(Context context, JustinBleService bleService, JustinProcessStatus justinProcessStatus) {
        this.context = context;
        this.bleService = bleService;
        this.justinProcessStatus = justinProcessStatus;
    }

    public abstract void startSession(DigitalKey digitalKey);

    public void start(DigitalKey digitalKey) {
        justinProcessStatus.setProcessing(true);
        justinProcessStatus.setReady(true);
        startSession(digitalKey);
        handler.postDelayed(timeout, SESSION_MILLIS);
    }

    public void stopSession() {
        cancelTimeout();
        busy = false;
        justinProcessStatus.setProcessing(false);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException notRegistered) {
                // already unregistered
            }
        }
    }

    public void onReady() {
        justinProcessStatus.setReady(true);
    }

    public boolean isReady() {
        return justinProcessStatus.isReady();
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeout);
    }

    public void clearState() {
        busy = false;
        cancelTimeout();
    }

    public Context getContext() {
        return context;
    }

    public JustinBleService getBleService() {
        return bleService;
    }

    public JustinBleService service() {
        return bleService;
    }

    public JustinProcessStatus getJustinProcessStatus() {
        return justinProcessStatus;
    }

    public JustinProcessStatus processStatus() {
        return justinProcessStatus;
    }

    public DigitalKey getDigitalKey() {
        return digitalKey;
    }

    public DigitalKey digitalKey() {
        return digitalKey;
    }

    public void setDigitalKey(DigitalKey digitalKey) {
        this.digitalKey = digitalKey;
    }

    public boolean hasDigitalKey() {
        return digitalKey != null;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public BroadcastReceiver broadcastReceiver() {
        return receiver;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void setBroadcastReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setWriting(boolean writing) {
        this.busy = writing;
    }

    public boolean isBusy() {
        return busy;
    }
}
