package com.assaabloy.mobilekeys.api.internal.credentials;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's state on SharedPreferences: the endpoint's Seos id and TSM server once set up, the setup session id,
 * stored times; and what the device tells the TSM about itself.
 */
public final class SharedPreferenceStore implements PreferenceStore {
    static final String FILE = "mobilekeys_endpoint";
    private static final String SEOS_ID = "seos_id";
    private static final String SERVER_URL = "server_url";
    private static final String SESSION_ID = "session_id";
    private static final String ALIAS = "alias";
    private static final String TOKEN = "token";
    private static final String CERTIFICATE = "certificate";
    static final String SDK_VERSION = "7.1.0";

    private final Context context;
    private final SharedPreferences preferences;
    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public SharedPreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // The Seos id of the set-up endpoint, null before setup.
    @Override
    public String getSeosId() {
        return preferences.getString(SEOS_ID, null);
    }

    // The TSM server the endpoint was set up with.
    @Override
    public String getServerUrl() {
        return preferences.getString(SERVER_URL, null);
    }

    @Override
    public void saveServerUrl(String serverUrl) {
        preferences.edit().putString(SERVER_URL, serverUrl).apply();
    }

    @Override
    public void saveSeosId(String seosId, long time) {
        preferences.edit().putString(SEOS_ID, seosId).apply();
        putLong(seosId, time);
    }

    @Override
    public String currentSessionId() {
        return preferences.getString(SESSION_ID, null);
    }

    @Override
    public String createSessionId() {
        String sessionId = UUID.randomUUID().toString();
        preferences.edit().putString(SESSION_ID, sessionId).apply();
        return sessionId;
    }

    // After an unregister: the endpoint is gone, and so is everything stored about it.
    @Override
    public void refresh() {
        preferences.edit().clear().apply();
        for (StateListener listener : listeners) {
            listener.onResult(true);
        }
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }

    @Override
    public long getLongValue(String key) {
        return preferences.getLong(key, 0L);
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public long getTimestamp() {
        String seosId = getSeosId();
        return seosId == null ? 0L : getLongValue(seosId);
    }

    @Override
    @Deprecated
    public long getLegacyCounter() {
        return 0L;
    }

    @Override
    public void addListener(StateListener stateListener) {
        listeners.add(stateListener);
    }

    @Override
    public void release() {
        listeners.clear();
    }

    // The session token sent with the TSM requests: the setup session id.
    @Override
    public String getAccessToken() {
        return preferences.getString(TOKEN, currentSessionId());
    }

    @Override
    public void setToken(String token) {
        preferences.edit().putString(TOKEN, token).apply();
    }

    @Override
    public String getAlias() {
        return preferences.getString(ALIAS, Boolean.toString(false));
    }

    @Override
    public void setAlias(String alias) {
        preferences.edit().putString(ALIAS, alias).apply();
    }

    // The OS version.
    @Override
    public String getOsVersion() {
        return preferences.getString(CERTIFICATE, Build.VERSION.RELEASE);
    }

    @Override
    public void setOsVersion(String certificate) {
        preferences.edit().putString(CERTIFICATE, certificate).apply();
    }

    // The push provider.
    @Override
    public String getPushProvider() {
        return "NONE";
    }

    // Bluetooth LE.
    @Override
    public boolean isBleCapable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            && BluetoothAdapter.getDefaultAdapter() != null;
    }

    // Host card emulation.
    @Override
    public boolean isHceCapable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    // The SIM operator.
    @Override
    public String getSimOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getSimOperatorName();
    }

    // Root detection: the SDK does not look for it.
    @Override
    public boolean isRootDetected() {
        return false;
    }

    // The SDK version.
    @Override
    public String getMobileSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isRegistered() {
        return getSeosId() != null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
