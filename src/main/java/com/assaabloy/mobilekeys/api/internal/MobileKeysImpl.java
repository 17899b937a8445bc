package com.assaabloy.mobilekeys.api.internal;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.commands.EncryptedRequest;
import com.assaabloy.mobilekeys.api.internal.commands.EndpointBundle;
import com.assaabloy.mobilekeys.api.internal.commands.InternalEnvironment;
import com.assaabloy.mobilekeys.api.internal.commands.PlainRequest;
import com.assaabloy.mobilekeys.api.internal.commands.SetupCommandProcessor;
import com.assaabloy.mobilekeys.api.internal.cookies.EnvironmentLogger;
import com.assaabloy.mobilekeys.api.internal.cookies.PreferenceQueue;
import com.assaabloy.mobilekeys.api.internal.credentials.SharedPreferenceStore;
import com.assaabloy.mobilekeys.api.internal.dispatch.MainThreadExecutor;
import com.assaabloy.mobilekeys.api.internal.keys.KeyLister;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;
import com.assaabloy.mobilekeys.api.internal.task.Bootstrapper;
import com.assaabloy.mobilekeys.api.internal.task.TaskProvider;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.storage.SecureElementConnectionFactory;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hub behind {@link MobileKeys}: each job is one method, joined to its chain (the secure element lists the keys,
 * the TSM client runs endpoint setup, update and unregister on a worker thread). Callbacks come on the main thread.
 */
public final class MobileKeysImpl implements MobileKeys, StatisticsProvider {
    private final Context context;
    private final ApiConfiguration configuration;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final StatisticsRecorder statistics = new StatisticsRecorder();
    private final BleSessionRegistry bleSessionRegistry = new BleSessionRegistry();
    private SeosSessionManager secureElement;
    private SharedPreferenceStore preferences;

    public MobileKeysImpl(Context context, ApiConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    // Setup is complete once the endpoint's Seos id is stored.
    @Override
    public boolean isEndpointSetupComplete() {
        return preferences().getSeosId() != null;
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

    // After a reader session the TSM client updates the endpoint on the worker thread; nobody waits for its result.
    @Override
    public void scheduleReadback() {
        if (isEndpointSetupComplete()) {
            worker.execute(() -> update(null).getTask());
        }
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

    synchronized SharedPreferenceStore preferences() {
        if (preferences == null) {
            preferences = new SharedPreferenceStore(context);
        }
        return preferences;
    }

    // Runs a TSM job off the main thread; its callback is performed on the main thread.
    private void run(TaskProvider job) {
        worker.execute(new Bootstrapper(job, new MainThreadExecutor()));
    }

    // The TSM client's endpoint setup with the invitation code.
    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        Environment environment = InternalEnvironment.configure(context);
        run(new SetupCommandProcessor(new PreferenceQueue(context), environment, new EnvironmentLogger(environment),
            invitationCode, callback, new EndpointBundle(null, preferences(), this.configuration, secureElement()),
            statistics, preferences()));
    }

    // The TSM client's endpoint update.
    @Override
    public void endpointUpdate(MobileKeysCallback callback) {
        run(update(callback));
    }

    private EncryptedRequest update(MobileKeysCallback callback) {
        Environment environment = InternalEnvironment.configure(context);
        SharedPreferenceStore store = preferences();
        return new EncryptedRequest(store.getServerUrl(), store.getSeosId(), store, new EnvironmentLogger(environment),
            secureElement(), callback, statistics);
    }

    // The TSM client's unregister.
    @Override
    public void unregisterEndpoint(MobileKeysCallback callback) {
        Environment environment = InternalEnvironment.configure(context);
        SharedPreferenceStore store = preferences();
        run(new PlainRequest(store.getServerUrl(), store.getSeosId(), store, new EnvironmentLogger(environment),
            secureElement(), callback, statistics));
    }

    // One reader session at a time, whichever scanner opens it.
    public BleSessionRegistry getBleSessionRegistry() {
        return bleSessionRegistry;
    }

    @Override
    public StatisticsRecorder getStatisticsRecorder() {
        return statistics;
    }
}
