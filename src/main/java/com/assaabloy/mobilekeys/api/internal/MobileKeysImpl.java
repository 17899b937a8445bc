package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.keys.KeyLister;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.storage.SecureElementConnectionFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.List;

/**
 * The hub behind {@link MobileKeys}: each job is one method, joined to its chain (the secure element lists the keys,
 * the TSM client runs endpoint setup, update and unregister). Callbacks come on the main thread. A job whose chain
 * is not in the build yet fails: it never answers success.
 */
public final class MobileKeysImpl implements MobileKeys {
    private final Context context;
    private final ApiConfiguration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SeosSessionManager secureElement;

    public MobileKeysImpl(Context context, ApiConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    // The stored endpoint information (EndpointInfoLoader on the secure element).
    @Override
    public boolean isEndpointSetupComplete() {
        throw notInBuild("endpoint information");
    }

    // KeyLister on the secure element.
    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return new KeyLister(secureElement()).getKeys();
        } catch (ApiException e) {
            throw new MobileKeysException(e.getErrorCode(), e, e.getErrorStatus());
        } catch (RuntimeException e) {
            throw new MobileKeysException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, null);
        }
    }

    // A reader's APDUs go to the credential applet, selected on the basic channel.
    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            return secureElement().openReaderSession(SeosConstants.getSeosAppletAid(), false);
        } catch (ApiException e) {
            throw new MobileKeysException(e.getErrorCode(), e, e.getErrorStatus());
        }
    }

    // After a reader session the TSM client would update the endpoint; that job is not joined here yet.
    @Override
    public void scheduleReadback() {
    }

    // Where the reader sessions report their statistics.
    public StatisticsReporter reporter() {
        return StatisticsReporter.INSTANCE;
    }

    // The secure element on SharedPreferences, one session at a time.
    synchronized SeosSessionManager secureElement() {
        if (secureElement == null) {
            secureElement = new SeosSessionManager(new SecureElementConnectionFactory(context).createConnection(null), () -> { });
        }
        return secureElement;
    }

    // The TSM client's endpoint setup with the invitation code.
    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        fail(callback, "endpoint setup");
    }

    // The TSM client's endpoint update.
    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        fail(callback, "endpoint update");
    }

    // The TSM client's unregister.
    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        fail(callback, "unregister");
    }

    private void fail(MobileKeysCallback callback, String job) {
        MobileKeysException exception = new MobileKeysException(InternalErrorCode.INTERNAL_ERROR, notInBuild(job), null);
        mainHandler.post(() -> callback.handleMobileKeysTransactionFailed(exception));
    }

    static UnsupportedOperationException notInBuild(String job) {
        return new UnsupportedOperationException(job + ": its chain is not in the build yet");
    }
}
