package app.ble;

/** The context of protocol 0100 (DigitalKeyWriter): the lock's nonce and its answer. */
public class ExchangeContext extends BaseStackLayer {
    private String randomNonce;
    private OpResultReport response;

    public ProcessState getState() {
        return getCurrent() instanceof ProcessState ? (ProcessState) getCurrent() : null;
    }

    public void setState(ProcessState state) {
        setCurrent(state);
    }

    public String getRandomNonce() {
        return randomNonce;
    }

    public void setRandomNonce(String randomNonce) {
        this.randomNonce = randomNonce;
    }

    public OpResultReport getResponse() {
        return response;
    }

    public void setResponse(OpResultReport response) {
        this.response = response;
    }

    public void reset() {
        randomNonce = null;
        response = null;
    }
}
