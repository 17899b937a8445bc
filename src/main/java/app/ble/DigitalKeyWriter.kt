/*
 * Runs one BLE session that writes a digital key to a peripheral's GATT service and reports the
 * peripheral's verdict through callback. startSession registers a broadcast receiver and starts an
 * event state machine over a shared ExchangeContext. The session enables indications, writes the
 * latest-version key tag and receives a nonce. It then writes that nonce encrypted with the
 * previous-version tag and parses the result into an OpResultReport. GATT broadcasts reach the
 * receiver, which stores the nonce or response in the exchange and fires the next event, while
 * state handlers perform the writes. Disconnect events and GATT disconnect broadcasts both end in
 * resetToIdle.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ble.AesCipher.CipherMode
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import status.ResultCode
import status.ResultCode.Result
import key.DigitalKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

class DigitalKeyWriter(
    context: Context,
    justinBleService: JustinBleService,
    private val callback: ProcessCallback,
    justinProcessStatus: JustinProcessStatus
) : BaseBleProcess(context, justinBleService, justinProcessStatus) {

    private val logger: Logger = LoggerFactory.getLogger(DigitalKeyWriter::class.java)
    var stateMachine: EventMachine? = null
    private var exchange: ExchangeContext

    /**
     * The handlers are attached before exchange is assigned, which works because each handler
     * reads exchange only when it runs.
     */
    init {
        this.buildStateMachine()
        this.attachStateHandlers()
        this.exchange = ExchangeContext()
    }

    private fun attachStateHandlers() {
        stateMachine?.onState(
            ProcessState.ENABLE_INDICATION,
            object : StateCallback<ExchangeContext> {
                // Exactly one GATT service is required; with none or several it fires disconnect.
                // A successful call does not advance the machine: the next step waits for the
                // ACTION_GATT_WROTE_DESCRIPTOR broadcast handled in registerReceiver.
                override fun handle(exchangeContext: ExchangeContext?) {
                    logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", exchangeContext?.randomNonce))
                    val list = bleService.getGattServices()
                    if (list == null || list.size != 1) {
                        logger.debug("GATT services not found, disconnecting...")
                        exchangeContext?.fire(ProcessEvent.disconnect)
                        return
                    }
                    val characteristic = list.get(0).getCharacteristic(
                        UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
                    )

                    val result = bleService.setCharacteristicIndication(characteristic, true)
                    if (!result) {
                        logger.debug("Impossible to enable indications, disconnecting...")
                        exchangeContext?.fire(ProcessEvent.disconnect)
                        return
                    }
                    logger.debug("INDICATION SUCCESSFULLY ENABLED")
                }
            }
        )?.onState(
            ProcessState.WRITE_IDD_AND_AT,
            object : StateCallback<ExchangeContext> {
                override fun handle(exchangeContext: ExchangeContext?) {
                    val list = bleService.getGattServices()
                    // Looks up the key tag stored under the latest stack version; the signing step
                    // further down uses the previous version's tag instead.
                    val tagId = ByteValue(StackVersion.Companion.latest())
                    val tag = digitalKey?.getTag(tagId)

                    if (list == null || list.size != 1 || tag == null) {
                        exchangeContext?.fire(ProcessEvent.disconnect)
                        return
                    }
                    val characteristic = list.get(0).getCharacteristic(
                        UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
                    )
                    // The tag bytes go out through CryptoHelper.process with first argument 0x02;
                    // the reply to this write is handled in registerReceiver's WRITE_IDD_AND_AT
                    // branch, which extracts the nonce.
                    characteristic.setValue(
                        CryptoHelper.process(0x02, tag.bytes)
                    )
                    // With a null context a failed write cannot fire disconnect, so execution just
                    // reaches the log line.
                    if (!bleService.writeCharacteristic(characteristic) && exchangeContext != null) {
                        exchangeContext.fire(ProcessEvent.disconnect)
                    }
                    logger.debug("WROTE IDD AND AT: " + exchangeContext?.state?.label)
                }
            }
        )?.onState(
            ProcessState.READ_RANDOM_NONCE,
            StateCallback { exchangeContext: BaseStackLayer? -> (exchangeContext as ExchangeContext).queue(ProcessEvent.writeRandomSigned) })?.onState(
            ProcessState.WRITE_SIGNED_RANDOM,
            object : StateCallback<ExchangeContext> {
                // Entered after registerReceiver stored the nonce and fired writeIddAndAtAck; an
                // unexpected service count or a missing nonce fires disconnect.
                override fun handle(exchangeContext: ExchangeContext?) {
                    logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")
                    val list = bleService.getGattServices()
                    if (list == null || list.size != 1 || exchangeContext?.randomNonce == null) {
                        exchangeContext?.fire(ProcessEvent.disconnect)
                        return
                    }
                    val characteristic = list.get(0).getCharacteristic(
                        UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
                    )
                    // The previous-version tag serves as the AES key; when it is missing the
                    // handler returns without writing, so no reply arrives to advance the machine.
                    val tagId = ByteValue(StackVersion.Companion.previous())
                    val tag = digitalKey?.getTag(tagId)
                    if (tag == null) {
                        return
                    }
                    val aesKey = tag.bytes
                    // The nonce hex is turned into bytes and encrypted in CBC mode with a zero IV,
                    // so the same nonce and key always give the same signedNonce.
                    val signedNonce = AesCipher.Companion.encrypt(
                        HexUtils.hexToBytes(exchangeContext.randomNonce!!),
                        aesKey,
                        AesCipher.Companion.getZeroIv(),
                        CipherMode.CBC
                    )
                    // Sent through CryptoHelper.process with first argument 0x04; the device's
                    // reply is parsed in the WRITE_SIGNED_RANDOM branch of registerReceiver.
                    characteristic.setValue(
                        CryptoHelper.process(0x04, signedNonce)
                    )
                    if (!bleService.writeCharacteristic(characteristic)) {
                        exchangeContext.fire(ProcessEvent.disconnect)
                    }
                    logger.debug("ENCRYPTED RANDOM WROTE")
                }
            }
        )?.onState(
            ProcessState.PROCESS_OK, StateCallback { exchangeContext: BaseStackLayer? ->
                logger.debug("ENTER PROCESS_OK")
                val response = (exchangeContext as ExchangeContext).response
                // A missing response or result code becomes UNKNOWN_RESULT and goes to
                // notifyError. ACCEPTED and REJECTED both count as a finished exchange and go to
                // onSuccess, and they can only occur when response is non-null, so the !! below
                // only runs with a report present.
                val result =
                    response?.auditInfo?.resultCode?.let { ResultCode.Companion.fromCode(it) } ?: Result.UNKNOWN_RESULT
                if (result == Result.ACCEPTED || result == Result.REJECTED) {
                    callback.onSuccess(exchangeContext.response!!)
                } else {
                    ProcessCallback.Companion.notifyError(
                        callback,
                        ErrorMapper.map(response?.auditInfo?.resultCode)
                    )
                }

                // Cleanup runs after the callback. Setting IDLE directly makes a later
                // resetToIdle, such as one from a GATT disconnect broadcast, find IDLE and skip
                // the failure callback.
                cancelTimeout()
                justinProcessStatus.setProcessing(false)
                exchange.state = ProcessState.IDLE
                setDigitalKey(null)
            }
        )?.onEvent(
            ProcessEvent.disconnect,
            StateCallback { _: BaseStackLayer? ->
                resetToIdle()
                // resetToIdle reads hasDigitalKey for its failure payload, so it must run before
                // the key is cleared.
                setDigitalKey(null)
            }
        )
    }

    /**
     * Only a non-IDLE state triggers the failure callback, so a disconnect event followed by a
     * GATT disconnect broadcast reports once. The callback gets ErrorCodeException(406) and the
     * current key if one is set.
     */
    private fun resetToIdle() {
        if (this.exchange.state !== ProcessState.IDLE) {
            this.exchange.state = ProcessState.IDLE
            this.cancelTimeout()
            this.callback.onFailure(ErrorCodeException(406), if (hasDigitalKey()) digitalKey else null)
        }
    }

    /**
     * Transitions form one chain, IDLE, ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM,
     * PROCESS_OK, driven by enableIndication, writeIddAndAt, writeIddAndAtAck and
     * writeRandomSignedAck. Each state from ENABLE_INDICATION to WRITE_SIGNED_RANDOM returns to
     * IDLE on disconnect, and WRITE_SIGNED_RANDOM also does on unexpectedResponse. PROCESS_OK
     * leaves only on disconnect. An existing machine is kept, together with its handlers.
     */
    private fun buildStateMachine() {
        if (this.stateMachine != null) {
            return
        } else {
            this.stateMachine = StateMachineBuilder
                .of(ProcessState.IDLE)
                .withTransitions(
                    StateMachineBuilder.on(ProcessEvent.enableIndication)
                        .to(ProcessState.ENABLE_INDICATION)
                        .then(
                            StateMachineBuilder.on(ProcessEvent.writeIddAndAt)
                                .to(ProcessState.WRITE_IDD_AND_AT)
                                .then(
                                    StateMachineBuilder.on(ProcessEvent.writeIddAndAtAck)
                                        .to(ProcessState.WRITE_SIGNED_RANDOM)
                                        .then(
                                            StateMachineBuilder.on(ProcessEvent.writeRandomSignedAck)
                                                .to(ProcessState.PROCESS_OK)
                                                .then(
                                                    StateMachineBuilder.on(ProcessEvent.disconnect)
                                                        .to(ProcessState.IDLE)
                                                ),
                                            StateMachineBuilder.on(ProcessEvent.unexpectedResponse)
                                                .to(ProcessState.IDLE),
                                            StateMachineBuilder.on(ProcessEvent.disconnect)
                                                .to(ProcessState.IDLE)
                                        ),
                                    StateMachineBuilder.on(ProcessEvent.disconnect)
                                        .to(ProcessState.IDLE)
                                ),
                            StateMachineBuilder.on(ProcessEvent.disconnect)
                                .to(ProcessState.IDLE)
                        )
                )
                .withListener(StateMachineListener())
        }
    }

    /**
     * The receiver object is created once per writer and reused across sessions, but it is
     * registered with the GATT intent filter on every call.
     */
    private fun registerReceiver() {

        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Until ACTION_GATT_CONNECTED sets the connected flag, every other broadcast
                    // is dropped and reported as ErrorCodeException(407).
                    if (!justinProcessStatus.isConnected() && intent.action != "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED") {
                        ProcessCallback.Companion.notifyError(callback, ErrorCodeException(407))
                        return
                    }
                    when (intent.action) {
                        "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {

                            val stringExtra =
                                intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                            logger.debug("ACTION_DATA_AVAILABLE: " + stringExtra + " when " + exchange.state)
                            // Incoming data is read according to the current exchange state; in
                            // any other state it is ignored.
                            when (exchange.state) {
                                ProcessState.WRITE_IDD_AND_AT -> {
                                    // A nonce reply must be exactly 34 hex chars beginning with
                                    // "03". For example "03" plus 32 hex chars yields a 32-char
                                    // nonce, that is 16 bytes. Any other data fires
                                    // unexpectedResponse.
                                    if (stringExtra != null && stringExtra.length == 34 && stringExtra.substring(
                                            0,
                                            2
                                        ).equals("03")
                                    ) {
                                        val randomNonce: String = stringExtra.substring(2)
                                        exchange.setRandomNonce(randomNonce)
                                        exchange.fire(ProcessEvent.writeIddAndAtAck)
                                        return
                                    }

                                    exchange.fire(ProcessEvent.unexpectedResponse)
                                }

                                ProcessState.WRITE_SIGNED_RANDOM -> {
                                    // The nonce is taken and cleared before validation, so even a
                                    // malformed reply consumes it.
                                    val randomNonce = exchange.randomNonce
                                    exchange.setRandomNonce(null)
                                    // At least "05" plus two more chars is required; shorter or
                                    // differently prefixed data is ignored without firing any
                                    // event.
                                    if (stringExtra == null || stringExtra.length < 4 || !stringExtra.substring(
                                            0,
                                            2
                                        ).equals("05")
                                    ) {
                                        return
                                    }
                                    val resultCodeStr = stringExtra.substring(2, 4)
                                    // Chars 2 and 3 hold the result byte, so "0500" gives 0. A
                                    // non-hex pair gives null and the reply is dropped.
                                    val resultCode = if (HexUtils.isHexString(resultCodeStr)) {
                                        HexUtils.parseByte(resultCodeStr)
                                    } else {
                                        null
                                    }

                                    if (resultCode == null) {
                                        return
                                    }

                                    val tlvsParsed = mutableListOf<Tlv>()
                                    var encryptedAuditData: ByteArray? = null
                                    try {
                                        // Audit TLVs are parsed only when at least one more hex
                                        // byte follows the result code, that is at length 6 or
                                        // more.
                                        if (stringExtra.length >= 6) {
                                            val encryptedData = stringExtra.substring(4)
                                            val parsedTlvs =
                                                TlvParser
                                                    .parse(
                                                        HexUtils.hexToBytes(encryptedData)
                                                    )

                                            // Each 16-byte tag-1 entry is followed by the truncated nonce as tag 2
                                            for (tlv in parsedTlvs) {
                                                // Only 16-byte tag-1 values count, and only with a
                                                // nonce of at least 26 hex chars, whose first 26
                                                // chars give 13 bytes. tlvsParsed grows with each
                                                // match and the whole list is re-encoded each time,
                                                // so encryptedAuditData ends up holding every
                                                // matching pair in order.
                                                if (tlv.getTag() == 1L && randomNonce != null && randomNonce.length >= 26 && tlv.getValueLength() == 16) {
                                                    val truncatedRandom = randomNonce.substring(0, 26)
                                                    val iv = HexUtils.hexToBytes(truncatedRandom)
                                                    val randomTlv = Tlv(
                                                        2,
                                                        iv
                                                    )
                                                    tlvsParsed.add(tlv)
                                                    tlvsParsed.add(randomTlv)
                                                    encryptedAuditData = TlvCodec().encodeTlvs(tlvsParsed)
                                                }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // A parse error is logged and swallowed; pairs encoded
                                        // before it are kept and the result code is still
                                        // reported.
                                        logger.error("Error parsing audits: " + e.localizedMessage)
                                    }
                                    val finalData: ByteArray
                                    // Without matching audit entries the report is only the result
                                    // byte, which OpResultReport pads to two bytes.
                                    if (encryptedAuditData == null) {
                                        finalData = byteArrayOf(resultCode)
                                    } else {
                                        finalData = CryptoHelper.process(
                                            resultCode,
                                            encryptedAuditData
                                        )
                                    }
                                    val report = OpResultReport(finalData)
                                    exchange.setResponse(report)
                                    // The response is stored before firing so that the PROCESS_OK
                                    // handler can read it.
                                    exchange.fire(ProcessEvent.writeRandomSignedAck)
                                }

                                else -> {}
                            }
                            return
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                            logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                            // The descriptor-written broadcast follows the indication setup from
                            // ENABLE_INDICATION and triggers the key-tag write.
                            exchange.fire(ProcessEvent.writeIddAndAt)
                            return
                        }

                        "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            // Write completions only clear the busy flag; the protocol advances on
                            // data replies.
                            setBusy(false)
                            logger.debug("ACTION_DATA_WRITE_FINISHED")
                            return
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            // Link loss clears the connected and busy flags, then reports failure
                            // through resetToIdle unless the session had already reached IDLE.
                            justinProcessStatus.setConnected(false)
                            setBusy(false)
                            resetToIdle()
                            return
                        }

                        "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                            justinProcessStatus.setConnected(true)
                            return
                        }

                        else -> return
                    }
                }
            }
        }
        context.registerReceiverCompat(this.receiver, BleProtocolHelper.getGattIntentFilter())
    }

    /**
     * The receiver is registered and the machine started on the reset exchange before
     * enableIndication fires, so the broadcasts and transitions of the first step have a listener
     * and a starting state.
     */
    override fun startSession(digitalKey: DigitalKey) {
        this.setDigitalKey(digitalKey)
        this.setBusy(true)
        this.cancelTimeout()
        this.registerReceiver()
        this.exchange.reset()
        this.exchange.state = ProcessState.IDLE
        this.stateMachine?.start(true, this.exchange)
        this.exchange.fire(ProcessEvent.enableIndication)
    }

    override fun stopSession() {
        super.stopSession()
        // Forcing IDLE after the base teardown stops a later disconnect broadcast from reporting a
        // failure for a session that was already stopped.
        this.exchange.state = ProcessState.IDLE
    }
}
