package app.ble;

/** Connection and progress flags shared by a hand-shake and the protocol it starts. */
public class JustinProcessStatus {
    private boolean connected;
    private boolean processing;
    private boolean ready;
    private boolean servicesDiscovered;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isActive() {
        return processing;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isServicesDiscovered() {
        return servicesDiscovered;
    }

    public void setServicesDiscovered(boolean servicesDiscovered) {
        this.servicesDiscovered = servicesDiscovered;
    }
}
