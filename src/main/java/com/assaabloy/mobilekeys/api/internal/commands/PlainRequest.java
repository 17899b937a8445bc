package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue;
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;

public final class PlainRequest
  extends SeosCommandHandler
{
  public PlainRequest(String accessProfileId, String sessionId, PreferenceStore preferenceStore, ApiClient apiClient, SeosSessionManager resultHandler, MobileKeysCallback callback, StatisticsRecorder statistics)
  {
    super(accessProfileId, sessionId, preferenceStore, apiClient, resultHandler, callback, statistics);
  }
  
  @Override
  public final KeyValue createSession(ApiClient apiClient) throws StorageException
  {
    String seosEncoryptedUrl = StringDecoder.formatMixed(getSessionId(), getEndpointUrl());
    return apiClient.request(seosEncoryptedUrl, null, ApiClient.RequestMode.PLAIN, getNextAcknowledgement());
  }
}
