package com.assaabloy.mobilekeys.api.internal.cookies;

import java.util.Collections;
import java.util.Map;

// The TSM client: one HTTP request, its answer as (status code, body). An IO failure is a StorageException.
public interface ApiClient {

    // What a request does; ApiHttpClient gives each its HTTP verb.
    enum RequestMode {
        GET, ENCRYPTED, PLAIN, POLL, REDEEM, ACKNOWLEDGE
    }

    KeyValue send(String url, String contentType, String body, RequestMode mode, String sessionToken,
            Map<String, String> headers) throws StorageException;

    default KeyValue request(String url, String body, RequestMode mode, String sessionToken) throws StorageException {
        return send(url, null, body, mode, sessionToken, Collections.<String, String>emptyMap());
    }

    default KeyValue sendRequest(String url, String body, RequestMode mode, String sessionToken) throws StorageException {
        return request(url, body, mode, sessionToken);
    }
}
