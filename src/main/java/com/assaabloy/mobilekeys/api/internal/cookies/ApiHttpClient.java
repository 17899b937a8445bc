package com.assaabloy.mobilekeys.api.internal.cookies;

import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// ApiClient on OkHttp for one TSM environment. The environment's pin is checked on https only.
public class ApiHttpClient implements ApiClient {
    public static final String SESSION_TOKEN_HEADER = "X-Session-Token";
    public static final String JSON = "application/json; charset=utf-8";
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final OkHttpClient client;

    public ApiHttpClient(Environment environment) {
        this(environment, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS);
    }

    public ApiHttpClient(Environment environment, int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);
        if (environment.url().startsWith("https:")) {
            builder.certificatePinner(new CertificatePinner.Builder()
                    .add(environment.host(), environment.publicKey()).build());
        }
        client = builder.build();
    }

    // The verb of each mode: GET reads, REDEEM and ENCRYPTED post, ACKNOWLEDGE and POLL put, PLAIN deletes.
    public static String method(RequestMode mode) {
        switch (mode) {
            case GET:
                return "GET";
            case REDEEM:
            case ENCRYPTED:
                return "POST";
            case ACKNOWLEDGE:
            case POLL:
                return "PUT";
            default:
                return "DELETE";
        }
    }

    @Override
    public KeyValue send(String url, String contentType, String body, RequestMode mode, String sessionToken,
            Map<String, String> headers) throws StorageException {
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (sessionToken != null) {
            request.header(SESSION_TOKEN_HEADER, sessionToken);
        }
        String method = method(mode);
        RequestBody requestBody = method.equals("GET") ? null
                : RequestBody.create(body == null ? "" : body, MediaType.get(contentType == null ? JSON : contentType));
        request.method(method, requestBody);
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new KeyValue(response.code(), responseBody == null ? "" : responseBody.string());
        } catch (IOException | IllegalArgumentException e) {
            throw new StorageException(String.valueOf(e.getMessage()), e);
        }
    }
}
