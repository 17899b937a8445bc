package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.SelectionResult;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;

import java.nio.charset.StandardCharsets;

/**
 * The endpoint as the secure element describes it: the endpoint parameters object holds the Seos id (UTF-8), the
 * session configuration the TSM's server; the file system is the soft secure element's.
 */
public final class EndpointInfoImpl implements EndpointInfo {
    private final SessionConfig sessionConfig;
    private final Environment environment;
    private final String seosId;
    private final SelectionResult selectionResult;
    private final String sdkVersion;

    public EndpointInfoImpl(SessionConfig sessionConfig, Environment environment, EndpointParameters endpointParameters,
            SelectionResult selectionResult, String sdkVersion, PreferenceStore preferenceStore) {
        this.sessionConfig = sessionConfig;
        this.environment = environment;
        this.seosId = endpointParameters == null ? null : new String(endpointParameters.seosData(), StandardCharsets.UTF_8);
        this.selectionResult = selectionResult;
        this.sdkVersion = sdkVersion;
    }

    // The endpoint parameters object that the TSM writes for this Seos id.
    public static byte[] endpointParameters(String seosId) {
        return seosId.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public HashAlgorithm getHashAlgorithm() {
        return HashAlgorithm.SHA_256;
    }

    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return EncryptionAlgorithm.AES;
    }

    @Override
    public String getAllocatedFileSystemSize() {
        return "0";
    }

    @Override
    public String getEndpointAppVersion() {
        return sdkVersion;
    }

    @Override
    public String getToolsVersion() {
        return sdkVersion;
    }

    @Override
    public String getFileSystemVersion() {
        return "1";
    }

    @Override
    public String getUsername() {
        return selectionResult == null || selectionResult.oid() == null ? null : selectionResult.oid().toString();
    }

    @Override
    public String getSeosId() {
        return seosId;
    }

    @Override
    public boolean isPersonalized() {
        return seosId != null;
    }

    @Override
    public String getServer() {
        return sessionConfig.server();
    }

    @Override
    public String getDirectDownloadURL() {
        return sessionConfig.server();
    }
}
