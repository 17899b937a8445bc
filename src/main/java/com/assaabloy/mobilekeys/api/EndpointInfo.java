package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * What the secure element holds about this endpoint after setup: its Seos id, its TSM and its Seos file system.
 */
public interface EndpointInfo {
    HashAlgorithm getHashAlgorithm();

    EncryptionAlgorithm getEncryptionAlgorithm();

    String getAllocatedFileSystemSize();

    String getEndpointAppVersion();

    String getToolsVersion();

    String getFileSystemVersion();

    String getUsername();

    String getSeosId();

    boolean isPersonalized();

    String getServer();

    String getDirectDownloadURL();
}
