package com.assaabloy.mobilekeys.api.internal.credentials;

public interface PreferenceStore {
    String getSessionId();

    String getUserId();

    void setAlias(String str);

    String getEndpoint();

    String getAlias();

    String getVersion();

    long getLongValue(String str);

    void remove(String str);

    void putLong(String str, long j);

    void addListener(StateListener stateListener);

    boolean isEnabled();

    boolean isActive();

    boolean isDebug();

    boolean isLocked();

    boolean isRegistered();

    boolean isSupported();

    void clear();

    @Deprecated
    long getLegacyCounter();

    String getSource();

    void setToken(String str);

    String getKey();

    String getCertificate();

    void setCertificate(String str);

    String getRegion();

    String getPath();

    String getName();

    String getLabel();

    String getHost();

    void refresh();

    long getTimestamp();

    void saveServerUrl(String serverUrl);

    void saveSeosId(String seosId, long time);

    String currentSessionId();

    String createSessionId();

    void release();
}
