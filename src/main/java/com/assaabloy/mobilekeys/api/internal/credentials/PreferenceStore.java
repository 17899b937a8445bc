/*
 * Declares access to stored device and credential data: device, OS and operator details,
 * capability and status flags, server URL, token, alias, region, label and Seos identifier. It
 * also covers generic long values stored by key. Session identifiers can be read or newly created.
 * Listeners can be registered for state changes, and refresh, clear and release act on the stored
 * data as a whole.
 */
package com.assaabloy.mobilekeys.api.internal.credentials;

public interface PreferenceStore {
    String getSimOperator();

    String getDeviceModel();

    void setAlias(String str);

    String getMobileSdkVersion();

    String getAlias();

    String getPushProvider();

    long getLongValue(String str);

    void remove(String str);

    void putLong(String str, long j);

    void addListener(StateListener stateListener);

    boolean isHceCapable();

    boolean isBleCapable();

    boolean isRootDetected();

    boolean isLocked();

    boolean isRegistered();

    boolean isSupported();

    void clear();

    @Deprecated
    long getLegacyCounter();

    String getDeviceManufacturer();

    void setToken(String str);

    String getSeosId();

    String getOsVersion();

    void setOsVersion(String str);

    String getRegion();

    String getPath();

    String getAccessToken();

    String getLabel();

    String getServerUrl();

    void refresh();

    long getTimestamp();

    void saveServerUrl(String serverUrl);

    void saveSeosId(String seosId, long time);

    String currentSessionId();

    String createSessionId();

    void release();
}
