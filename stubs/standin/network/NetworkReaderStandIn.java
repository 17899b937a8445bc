package standin.network;

import android.net.Uri;

import com.assaabloy.mobilekeys.api.network.NetworkReaderController;

/**
 * Stand-in for ASSA ABLOY's backend that opens network readers (none can be reached here): it answers that no
 * network reader is available, so a trigger that allows it falls back to BLE.
 */
public final class NetworkReaderStandIn implements NetworkReaderController {
    @Override
    public boolean openNetworkReaderSynchronous(Uri readerUri) {
        return false;
    }
}
