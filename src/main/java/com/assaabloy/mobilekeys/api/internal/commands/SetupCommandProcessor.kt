/*
 * Runs endpoint setup as a Task: it first redeems the invitation code, or resends a request left
 * on the shared pendingCommands queue, and then answers server setup commands (AKE APDU exchanges
 * and polls) while each response is accepted and has a body. Requests that go through sendRequest
 * are queued before sending and cleared afterwards, so an interrupted one can be resent by
 * processQueue on a later run. Outcomes, counters and endpoint details are recorded through the
 * DecodeState tracker, and the caller gets a CallbackNotifier with or without an ApiException. The
 * reader session opened for AKE is closed whenever getTask ends. The companion resolves the logger
 * and decodes string constants through methods looked up by reflection and cached.
 */
package com.assaabloy.mobilekeys.api.internal.commands

import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.keys.EndpointInfoLoader
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue
import com.assaabloy.mobilekeys.api.internal.cookies.KeyIdentifier
import com.assaabloy.mobilekeys.api.internal.task.CallbackNotifier
import com.assaabloy.mobilekeys.api.internal.task.TaskProvider
import com.assaabloy.mobilekeys.api.internal.task.Task
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager
import com.assaabloy.mobilekeys.api.internal.statistics.AkeEvent
import com.assaabloy.mobilekeys.api.internal.statistics.CdmEvent
import com.assaabloy.mobilekeys.api.internal.statistics.ErrorEvent
import com.assaabloy.mobilekeys.api.internal.statistics.PersonalizeEvent
import com.assaabloy.mobilekeys.api.internal.statistics.RedeemInvitationEvent
import com.assaabloy.mobilekeys.api.internal.statistics.SetupCompletedEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand
import com.assaabloy.mobilekeys.endpointApi.dto.v2.RedeemInvitationRequest
import com.assaabloy.mobilekeys.endpointApi.dto.v2.SetupAcknowledge
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.util.SeosConstants
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import java.lang.reflect.Method
import java.util.Queue
import com.google.gson.Gson

/**
 * pendingCommands is shared with whoever builds this processor: an empty queue starts a fresh
 * invitation redemption, and a non-empty one resumes by resending its head.
 */
open class SetupCommandProcessor(
    private val pendingCommands: Queue<KeyIdentifier>,
    private val environment: Environment,
    private val apiClient: ApiClient,
    private val invitationCode: String,
    private val callback: MobileKeysCallback,
    private val secureElementHolder: EndpointBundle,
    statistics: StatisticsRecorder,
    private val preferenceStore: PreferenceStore,
    vararg applicationProperties: ApplicationProperty
) : TaskProvider {

    /**
     * Assigned in init from the constructor argument. The same recorder also backs tracker, so
     * events go through tracker.statistics while endpoint details are set here directly.
     */
    private var statistics: StatisticsRecorder

    /**
     * Taken from, or created in, the holder's preference store at the start of getTask. It is
     * passed with every request so the server can link the whole setup.
     */
    private var sessionId: String? = null

    /**
     * Carries the AKE and poll counters across all commands handled in one getTask call.
     */
    private val tracker: DecodeState = DecodeState(statistics)

    private val applicationProperties: Array<out ApplicationProperty>

    /**
     * Opened lazily by runAke. It stays non-null after closing, so callers check isSessionOpen
     * rather than null.
     */
    private var session: ReaderSession? = null

    init {
        this.applicationProperties = applicationProperties
        this.statistics = statistics
    }

    /**
     * Returns a notifier in every path: a success notifier only when the last response has a
     * success code, otherwise one that carries an error. The finally block closes any open reader
     * session.
     */
    final override fun getTask(): Task {
        // Counts the steps for ErrorEvent: 0 for the redeem or resend, then 1, 2, ... for each
        // server command. For example, a failure in the second command reports index 2.
        var commandIndex = 0
        try {
            try {
                sessionId = secureElementHolder.preferenceStore.currentSessionId()
                if (sessionId == null) {
                    sessionId = secureElementHolder.preferenceStore.createSessionId()
                }
                var result = processQueue()
                // Set before the loop so that an exception thrown while handling the first command
                // reports index 1.
                commandIndex = 1

                // Keep answering server commands while an accepted response carries one
                while (isSuccess(result.code) && !result.value.isNullOrEmpty()) {
                    result = handleCommand(result, commandIndex)
                    commandIndex++
                }

                // Reached when a response has a non-success code, or when a success response has a
                // null or empty body, which ends the command loop.
                if (isSuccess(result.code)) {
                    // A failed lookup returns null and is logged rather than thrown, so setup can
                    // still complete with the configured environment's URL and name.
                    val endpointInfo = fetchEndpointInfo(secureElementHolder.secureElementService)
                    if (endpointInfo == null) {
                        recordEndpoint()
                    } else {
                        tracker.statistics.setEnvironmentName(
                            InternalEnvironment.fromServer(endpointInfo.server).displayName()
                        )
                        // The server from the endpoint info takes precedence over the configured
                        // environment for both the environment name and the saved server URL.
                        preferenceStore.saveServerUrl(endpointInfo.directDownloadURL)
                        preferenceStore.saveSeosId(endpointInfo.seosId, System.currentTimeMillis())
                        statistics.setEndpointDetails(endpointInfo.seosId, sessionId, null)
                    }
                    tracker.statistics.record(SetupCompletedEvent())
                    return CallbackNotifier(callback)
                } else {
                    // The error message joins two decoded constants with the status code and the
                    // response body. For example, code 500 maps to its InternalErrorCode through
                    // fromStatusCode.
                    recordEndpoint()
                    val error = ApiException(
                        InternalErrorCode.fromStatusCode(result.code),
                        decode("", ViewConfiguration.getScrollDefaultDelay() shr 16).intern() +
                            result.code +
                            decode("", TextUtils.getOffsetBefore("", 0)).intern() +
                            result.value
                    )
                    tracker.statistics.record(ErrorEvent(error, commandIndex, invitationCode))
                    return CallbackNotifier(callback, error)
                }
            } catch (ex: StorageException) {
                // StorageException becomes SERVER_COMMUNICATION_FAILED. ProcessingException keeps
                // the code chosen where it was thrown, and any other exception becomes
                // UNKNOWN_ERROR. That includes the IllegalArgumentException from handleSetup and a
                // ClassCastException on a bad cast.
                return buildErrorResult(InternalErrorCode.SERVER_COMMUNICATION_FAILED, ex, commandIndex)
            } catch (ex: ProcessingException) {
                return buildErrorResult(ex.code, ex, commandIndex)
            } catch (ex: Exception) {
                return buildErrorResult(InternalErrorCode.UNKNOWN_ERROR, ex, commandIndex)
            }
        } finally {
            closeSession(commandIndex)
        }
    }

    /**
     * Only these four codes count as success. For example, 203 and 3xx codes end setup with an
     * error.
     */
    private fun isSuccess(statusCode: Int): Boolean =
        statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 204

    /**
     * Any exception from EndpointInfoLoader is logged as a warning and turned into null.
     */
    private fun fetchEndpointInfo(endpointResolver: SeosSessionManager): EndpointInfo? {
        try {
            return EndpointInfoLoader(
                endpointResolver,
                preferenceStore,
                environment
            ).fetchEndpointInfo()
        } catch (ex: Exception) {
            logger.warn(decode("", -1 - TextUtils.indexOf("", '0', 0)).intern(), ex)
            return null
        }
    }

    /**
     * A non-empty queue means an earlier request never completed, so that request is resent
     * instead of redeeming the invitation again.
     */
    private fun processQueue(): KeyValue {
        return if (pendingCommands.isEmpty()) redeemInvitation() else pollCommand()
    }

    /**
     * Sends the invitation code with the properties collected from the secure element holder and
     * the application properties. The call goes straight to apiClient, so the redeem request is
     * never put on the queue.
     */
    private fun redeemInvitation(): KeyValue {
        val properties: Map<EndpointApiProperty, String> =
            CommandMessage.collectProperties(secureElementHolder, *applicationProperties)
        val request = RedeemInvitationRequest()
        request.setInvitationCode(invitationCode)
        request.setProperties(properties)

        // The redeem event is recorded with the status code before the code is checked, so
        // rejected invitations are counted as well.
        val response = apiClient.request(
            buildUrlKey(),
            Gson().toJson(request),
            ApiClient.RequestMode.REDEEM,
            sessionId
        )
        tracker.statistics.record(RedeemInvitationEvent(response.code))

        val statusCode = response.code
        // Only 400 and 404 are treated as an unknown invitation code. Every other code is
        // returned, and getTask's isSuccess check decides what happens next.
        if (statusCode != 404 && statusCode != 400) {
            return response
        }
        val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
        val key = if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1
        throw ProcessingException(decode("", key).intern(), InternalErrorCode.UNKNOWN_INVITATION_CODE)
    }

    /**
     * Removes the head of the queue and resends it. sendRequest queues the same request again
     * until it completes.
     */
    private fun pollCommand(): KeyValue {
        val pending = pendingCommands.poll()
        return sendRequest(pending.url, pending.body, pending.mode)
    }

    /**
     * Parses the previous response body as a SetupCommand and answers it with an acknowledgement
     * posted to that command's URL. The server's reply to the acknowledgement becomes the next
     * response the loop examines.
     */
    private fun handleCommand(previous: KeyValue, commandIndex: Int): KeyValue {
        val command = SetupCommandFactory.parseCommand(previous.value)
        try {
            val acknowledge = handleSetup(command, commandIndex)
            acknowledge.setInvitationCode(invitationCode)

            val response = sendRequest(
                buildCommandUrl(command.commandId),
                Gson().toJson(acknowledge),
                ApiClient.RequestMode.ACKNOWLEDGE
            )
            recordSuccess(response, command)

            return response
        } catch (ex: ApiException) {
            // When a command fails with an ApiException, the server is still told with a FAILED
            // acknowledgement before the error is raised.
            val acknowledge = SetupAcknowledge().withCommandStatus(CommandStatus.FAILED)
            acknowledge.setInvitationCode(invitationCode)

            val response = sendRequest(
                buildCommandUrl(command.commandId),
                Gson().toJson(acknowledge),
                ApiClient.RequestMode.ACKNOWLEDGE
            )
            recordFailure(response, command, ex.errorCode ?: InternalErrorCode.UNKNOWN_ERROR)
            // Rethrown as ProcessingException so that getTask reports the original error code.
            // That code may be null when the ApiException has none.
            throw ProcessingException(ex.message, ex.errorCode)
        }
    }

    /**
     * Keeps the request on pendingCommands only while it is in flight. If apiClient.request
     * throws, clear is skipped and the request stays queued for a later resend.
     */
    private fun sendRequest(
        url: String,
        body: String,
        mode: ApiClient.RequestMode
    ): KeyValue {
        pendingCommands.add(KeyIdentifier(url, body, mode))
        val result = apiClient.request(
            url,
            body,
            mode,
            sessionId
        )
        pendingCommands.clear()
        return result
    }

    private fun handleSetup(command: SetupCommand, commandIndex: Int): SetupAcknowledge {
        // Only AKE and POLL are handled. Any other type throws IllegalArgumentException, which is
        // not an ApiException, so no FAILED acknowledgement is sent and getTask reports
        // UNKNOWN_ERROR.
        return when (command.commandType) {
            SetupCommandType.AKE -> runAke(command as AkeCommand, commandIndex)
            SetupCommandType.POLL -> {
                waitPollInterval(command)
                SetupAcknowledge().withCommandStatus(CommandStatus.OK)
            }
            else -> throw IllegalArgumentException(
                decode("", ViewConfiguration.getMaximumDrawingCacheSize() shr 24).intern() + command.commandType
            )
        }
    }

    /**
     * Runs each hex APDU from the command on the reader session in order and returns the hex
     * responses in the same order. The first response with an invalid status aborts the remaining
     * APDUs with SECURE_ELEMENT_ERROR.
     */
    private fun runAke(command: AkeCommand, commandIndex: Int): SetupAcknowledge {
        // Reopens the session when it was never opened or when an earlier AKE command without
        // keepSession closed it.
        if (session == null || !session!!.isSessionOpen) {
            session = secureElementHolder.secureElementService.openReaderSession(SeosConstants.getSeosAppletAid(), false)
        }

        val responses: List<String> = command.commands.map { commandString ->
            val commandApdu = ApduCommand.parseHexString(commandString)
            val responseApdu = session!!.process(commandApdu)

            if (!responseApdu.isValidStatus) {
                throw ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR)
            }

            responseApdu.toHexString()
        }

        // A session that is left open is kept for the next AKE command and is closed at the latest
        // by getTask's finally block.
        if (!command.isKeepSession) {
            closeSession(commandIndex)
        }

        val acknowledge = SetupAcknowledge()
        acknowledge.setCommandStatus(CommandStatus.OK)
        acknowledge.setResponseApdus(responses)
        return acknowledge
    }

    /**
     * Updates the tracker counters for the acknowledged command. POLL only increments pollCycles
     * and records no event, while the other branches record an event with the acknowledgement's
     * status code.
     */
    private fun recordSuccess(response: KeyValue, command: SetupCommand) {
        val statusCode = response.code

        when (command.commandType) {
            SetupCommandType.PERSONALIZE -> {
                tracker.statistics.record(PersonalizeEvent(statusCode, tracker.pollCycles))
            }
            SetupCommandType.AKE -> {
                // The counter is incremented before recording, so the first successful AKE is
                // reported as operation 1.
                tracker.akeOperations++
                tracker.statistics.record(AkeEvent(statusCode, tracker.akeOperations))
            }
            SetupCommandType.CDM -> tracker.statistics.record(CdmEvent(statusCode))
            SetupCommandType.POLL -> tracker.pollCycles++
            else -> {}
        }
    }

    /**
     * Mirrors recordSuccess but attaches the error code. The AKE counter is pre-incremented here
     * too, so successful and failed AKE operations share one numbering.
     */
    private fun recordFailure(
        response: KeyValue,
        command: SetupCommand,
        error: InternalErrorCode
    ) {
        val statusCode = response.code

        when (command.commandType) {
            SetupCommandType.PERSONALIZE ->
                tracker.statistics.record(PersonalizeEvent(statusCode, error, tracker.pollCycles))
            SetupCommandType.AKE ->
                tracker.statistics.record(AkeEvent(statusCode, ++tracker.akeOperations, error))
            SetupCommandType.CDM -> tracker.statistics.record(CdmEvent(statusCode, error))
            SetupCommandType.POLL -> tracker.pollCycles++
            else -> {}
        }
    }

    /**
     * Falls back to the configured environment: its URL and name are stored, and the endpoint
     * details carry only the invitation code.
     */
    private fun recordEndpoint() {
        preferenceStore.saveServerUrl(environment.url())
        tracker.statistics.setEnvironmentName(environment.displayName())
        statistics.setEndpointDetails(null, null, invitationCode)
    }

    /**
     * Errors raised while closing are recorded as an UNKNOWN_ERROR event and not thrown, so
     * closing from getTask's finally block cannot replace the task being returned.
     */
    private fun closeSession(commandIndex: Int) {
        try {
            if (session != null && session!!.isSessionOpen) {
                session!!.close()
            }
        } catch (e: Exception) {
            val cause = ApiException(InternalErrorCode.UNKNOWN_ERROR, e)
            tracker.statistics.record(ErrorEvent(cause, commandIndex, invitationCode))
        }
    }

    private fun getEndpointUrl(): String = environment.url()

    /**
     * The redeem URL is derived only from the configured environment URL.
     */
    private fun buildUrlKey(): String = StringDecoder.format(getEndpointUrl())

    /**
     * Builds the acknowledgement URL from the environment URL and the command id through
     * StringDecoder.decodeArgs, and casts the result to String.
     */
    private fun buildCommandUrl(commandId: String): String =
        StringDecoder.decodeArgs(
            arrayOf<Any?>(getEndpointUrl(), commandId),
            667134428,
            -667134428,
            System.currentTimeMillis().toInt()
        ) as String

    /**
     * Shared by all of getTask's exception paths: it falls back to the environment endpoint,
     * records the error with the step index, and returns a failing notifier.
     */
    private fun buildErrorResult(error: InternalErrorCode?, cause: Exception, commandIndex: Int): Task {
        recordEndpoint()
        val apiException = ApiException(error, cause)
        tracker.statistics.record(ErrorEvent(apiException, commandIndex, invitationCode))
        return CallbackNotifier(callback, apiException)
    }

    /**
     * Assumes that every POLL command is a PollForMoreData. An interrupt ends the wait early, and
     * the command is still acknowledged as OK.
     */
    private fun waitPollInterval(command: SetupCommand) {
        try {
            Thread.sleep((command as PollForMoreData).getPollIntervalMillis().toLong())
        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * Carries an InternalErrorCode, which may be null, from the point of failure to getTask, which
     * turns it into an ApiException.
     */
    class ProcessingException(
        message: String?,
        networkCode: InternalErrorCode?
    ) : Exception(message) {

        val code: InternalErrorCode? = networkCode
    }

    companion object {
        private const val STRING_KEY = -8858113067974749087L

        private val NAME_BYTES = byteArrayOf()

        /**
         * Resolved once, when the companion is initialised, through a reflected static factory
         * that receives this class.
         */
        private val logger: Log4KeysLogger

        init {
            // The logger factory method is resolved reflectively and cached
            logger = try {
                // The Method is cached under a fixed int key so that later lookups skip class
                // resolution. The three resolveClass arguments are built from the sign of the
                // uptime and the fraction plus fixed offsets.
                val cache = ReflectionCache.methodCache
                var method = cache[-697036319]
                if (method == null) {
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    method = (ReflectionCache.resolveClass(
                        (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 751,
                        (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 43
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, SetupCommandProcessor::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // InvocationTargetException is unwrapped to its cause. A throw here fails static
                // initialisation of the class.
                throw e.cause ?: e
            }
        }

        // Decodes an encoded string constant through reflectively resolved cipher steps
        private fun decode(encoded: String?, key: Int): String {
            // A null or empty input returns an empty string without touching the cipher methods.
            if (encoded.isNullOrEmpty()) {
                return ""
            }
            val chars = encoded?.toCharArray()
            val state = CipherState()
            // The char array is prepared with a key derived by XOR from STRING_KEY and with the
            // caller's int key. Decoding starts at index 4, so the first four chars serve only as
            // the rolling mask.
            val decoded = CipherState.prepare(STRING_KEY xor 0xedac819e3fe01fd9uL.toLong(), chars, key)
            state.index = 4
            // Nothing in the loop body changes state.index directly. The loop relies on the second
            // reflected call, which receives the state, to advance it.
            while (state.index < decoded.size) {
                val position = state.index
                state.offset = position - 4
                // Each char from index 4 onward is XORed with one of the first four chars, chosen
                // by position modulo 4. For example, position 6 uses the char at index 2.
                val mixed = (decoded[position].code xor decoded[position % 4].code).toLong()
                val offset = state.offset.toLong()
                val cache = ReflectionCache.methodCache

                // The reflected cipher method takes the mixed value, the offset from index 4 and
                // STRING_KEY, and returns the decoded char. The method is cached under its own
                // key.
                val charValue = try {
                    var method = cache[-1549887684]
                    if (method == null) {
                        val classId = ImageFormat.getBitsPerPixel(0) + 1598
                        val classKey = (30773 - Process.getGidForName("")).toChar()
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        val cipherClass = ReflectionCache.resolveClass(
                            classId,
                            classKey,
                            20 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)
                        ) as Class<*>
                        val longType = java.lang.Long.TYPE
                        method = cipherClass.getMethod(buildName(1, -1, 0), longType, longType, longType)
                        cache[-1549887684] = method
                    }
                    (method as Method).invoke(null, mixed, offset, STRING_KEY) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The char is written back in place, so later steps see the decoded value.
                decoded[position] = charValue

                try {
                    var method = cache[-1186416078]
                    if (method == null) {
                        val stateClass = ReflectionCache.resolveClass(
                            1597 - ExpandableListView.getPackedPositionType(0L),
                            (Process.getGidForName("") + 30775).toChar(),
                            19 - TextUtils.getCapsMode("", 0, 0)
                        ) as Class<*>
                        method = stateClass.getMethod(buildName(0, -1, 0), Any::class.java, Any::class.java)
                        cache[-1186416078] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Drops the four mask chars and returns only the decoded part.
            return String(decoded, 4, decoded.size - 4)
        }

        // Builds a reflective method name from a seed and the name byte table
        private fun buildName(seed: Int, offset: Int, length: Int): String {
            val source = NAME_BYTES
            // The output has length*3+1 bytes. With length 0, as in every call here, the size is 1
            // and the loop is skipped.
            val size = length * 3 + 1
            var index = offset + 4
            // The first byte is seed*54+65. For example, seed 1 gives 119 and seed 0 gives 65.
            // Each later byte adds the next table entry to a running value, starting at table
            // index offset+5.
            var value = seed * 54 + 65
            val bytes = ByteArray(size)
            val last = size - 1
            var position = 0
            while (position < last) {
                index++
                bytes[position] = value.toByte()
                value += source[index]
                position++
            }
            // The final running value is written outside the loop, and each byte is widened as
            // unsigned into a char of the returned string.
            bytes[last] = value.toByte()
            return String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
        }
    }
}
