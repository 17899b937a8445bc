/*
 * Builds a session-creation request sent in ENCRYPTED mode. It gets the server URL, getSeosId
 * value and session token from SeosCommandHandler. createSession builds the endpoint URL from the
 * first two with StringDecoder.formatWrapped. It then passes that URL, null as the second argument
 * and the token to ApiClient.request.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue;
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;

public final class EncryptedRequest
  extends SeosCommandHandler
{
  public EncryptedRequest(String serverUrl, String seosId, PreferenceStore preferenceStore, ApiClient apiClient, SeosSessionManager seosSessionManager, MobileKeysCallback callback, StatisticsRecorder statistics)
  {
    super(serverUrl, seosId, preferenceStore, apiClient, seosSessionManager, callback, statistics);
  }
  
  @Override
  public final KeyValue createSession(ApiClient apiClient) throws StorageException
  {
    // PlainRequest builds its URL from the same two inputs but with formatMixed, which is the
    // other difference between the two handlers.
    String url = StringDecoder.formatWrapped(getServerUrl(), getSeosId());
    // Any StorageException raised by the client passes straight to the caller, as the throws
    // clause declares.
    return apiClient.request(url, null, ApiClient.RequestMode.ENCRYPTED, getSessionToken());
  }
}
