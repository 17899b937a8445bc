package com.assaabloy.mobilekeys.api.internal.commands

import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException
import com.assaabloy.mobilekeys.api.internal.credentials.SharedPreferenceStore
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndpointUpdateTest {

    private val requests = ArrayList<String>()

    private fun update(answer: () -> KeyValue): InternalErrorCode? {
        val tsm = ApiClient { url, _, _, mode, _, _ -> requests.add("$mode $url"); answer() }
        var failure: InternalErrorCode? = InternalErrorCode.INTERNAL_ERROR
        val callback = object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() {
                failure = null
            }

            override fun handleMobileKeysTransactionFailed(exception: MobileKeysException) {
                failure = exception.errorCode
            }
        }
        EncryptedRequest("http://tsm/", "seos-1", SharedPreferenceStore(RuntimeEnvironment.getApplication()), tsm,
            null, callback, StatisticsRecorder()).task.perform()
        return failure
    }

    @Test
    fun anUpdateFailsWithTheErrorOfTheTsmsStatusOrOfTheConnection() {
        assertEquals(null, update { KeyValue(200, "") })
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, update { KeyValue(404, "unknown endpoint") })
        assertEquals(InternalErrorCode.SERVER_COMMUNICATION_FAILED, update { throw StorageException("connection refused") })
        assertEquals(List(3) { "ENCRYPTED http://tsm/tsm/v2/update/seos-1" }, requests)
    }
}
