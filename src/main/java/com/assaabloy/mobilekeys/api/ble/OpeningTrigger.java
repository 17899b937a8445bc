package com.assaabloy.mobilekeys.api.ble;

/**
 * Decides when a reader is opened: the scanner hands it each scan result ({@link #onScanReceived}) and tells it when
 * readers come into range, when none is left, when scanning starts and stops and when an opening session finished.
 */
public abstract class OpeningTrigger {
    public enum ConnectionMode {
        BLE_ONLY,
        NETWORK_ONLY,
        NETWORK_WITH_BLE_FALLBACK
    }

    public interface NetworkCondition {
        boolean shoudlUseNetwork(Reader reader);
    }

    private ConnectionMode connectionMode = ConnectionMode.BLE_ONLY;
    private NetworkCondition networkCondition;
    private BleScanner bleScanner;

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public NetworkCondition getNetworkCondition() {
        return networkCondition;
    }

    public void setNetworkCondition(NetworkCondition networkCondition) {
        this.networkCondition = networkCondition;
    }

    public boolean failedNetworkShouldFallbackToBle() {
        return true;
    }

    protected OpeningTriggerAction onScanReceived(Reader reader) {
        return OpeningTriggerAction.noOpening();
    }

    protected void onReadersInRange() {
    }

    protected void onNoReadersInRange() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onSessionFinished(String readerAddress, OpeningStatus status, OpeningType type) {
    }

    public BleScanner getBleScanner() {
        return bleScanner;
    }

    void setBleScanner(BleScanner bleScanner) {
        this.bleScanner = bleScanner;
    }

    protected void openReader(Reader reader, OpeningType type) {
        if (bleScanner != null) {
            bleScanner.open(reader, type);
        }
    }

    protected ReaderConnectionListener connectionListener() {
        return bleScanner == null ? null : bleScanner.getReaderConnectionListener();
    }
}
