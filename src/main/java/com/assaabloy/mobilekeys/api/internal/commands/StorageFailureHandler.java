/*
 * Reports a storage decryption failure. getTask has the session manager remove the vault, then
 * returns a CallbackNotifier that carries an ApiException with DATA_STORAGE_DECRYPTION_FAILED for
 * the stored callback. Each call repeats the removal and builds a new notifier, and the notifier
 * reaches the callback only when the returned task runs.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.task.CallbackNotifier;
import com.assaabloy.mobilekeys.api.internal.task.Task;
import com.assaabloy.mobilekeys.api.internal.task.TaskProvider;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public final class StorageFailureHandler
  implements TaskProvider
{
  private final MobileKeysCallback callback;
  private final SeosSessionManager resultHandler;
  
  public StorageFailureHandler(MobileKeysCallback callback, SeosSessionManager resultHandler)
  {
    this.callback = callback;
    this.resultHandler = resultHandler;
  }
  
  @Override
  public final Task getTask()
  {
    Object[] args = new Object[1];
    // the session manager is notified; its result is not used
    resultHandler.removeVault();
    // The notifier is built only after removeVault has returned, so a failure inside removeVault
    // propagates and no notifier is returned.
    return new CallbackNotifier(callback, new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED));
  }
}
