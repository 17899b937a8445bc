/*
 * Runs the BLE handshake that activates the protocol on the lock, reads its version and hands the
 * connection to a version-specific protocol object. GATT broadcasts arrive in handleBroadcast and
 * are turned into state-machine events. Handlers bound in setupStateMachine then run for each
 * state and trigger the next event or a disconnect. stackLayer.parameters is filled by the data
 * broadcast and read later by handleProtocolVersion. digitalKey and protocol, set there, are read
 * again by reportError. buildTransitions must run before setupStateMachine, which dereferences
 * machine with !!.
 */
package app.ble

import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.util.UUID
import request.KeyRequest
import errors.ErrorCodeException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import specs.ConnectionSpecs

/**
 * BLE GATT hand-shake that activates the JustIN Mobile protocol on the lock
 * and negotiates the protocol version before handing over to the
 * version-specific protocol implementation.
 */
class VersionHandshake(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: BluetoothDeviceInfo,
) : BaseHandshake(context, justinBleService, justinBluetoothDevice) {

    private val logger: Logger = LoggerFactory.getLogger(VersionHandshake::class.java)

    /**
     * Binds one handler per state. The disconnect event goes to reportError, so each disconnect
     * during the handshake ends in publishError.
     */
    override fun setupStateMachine() {
        machine!!
            .onState(ProcessState.IDLE, ::onIdle)
            .onEvent(ProcessEvent.disconnect, ::reportError)
            .onEntry(ProcessState.CONNECTING, ::onConnecting)
            .onState(ProcessState.CONNECTED_WITH_SERVICES, ::onServicesDiscovered)
            .onState(ProcessState.WRITE_APP_PROTOCOL, ::writeActivation)
            .onState(ProcessState.READ_PROTOCOL_INFO, ::readVersionInfo)
            .onState(ProcessState.HANDLE_PROTOCOL_VERSION, ::handleProtocolVersion)
    }

    /**
     * The early return means a second call keeps the existing machine and the handlers already
     * bound to it, instead of replacing them with a bare one.
     */
    override fun buildTransitions() {
        if (machine != null) {
            return
        }
        // The nesting fixes the order: each event is declared only as a child of the step before
        // it. The disconnect events back to IDLE are declared at the write, read and
        // version-handling levels.
        machine = of<ProcessState, ProcessEvent>(ProcessState.IDLE)
            .withTransitions(
                on(ProcessEvent.connectedWithServices).to(
                    ProcessState.CONNECTED_WITH_SERVICES,
                )
                    .withChildren(
                        on(ProcessEvent.writeAppProtocol).to(ProcessState.WRITE_APP_PROTOCOL)
                            .withChildren(
                                on(ProcessEvent.readProtocolInfo).to(ProcessState.READ_PROTOCOL_INFO)
                                    .withChildren(
                                        on(ProcessEvent.receivedProtocolInfo).to(
                                            ProcessState.HANDLE_PROTOCOL_VERSION,
                                        ).withChildren(
                                            on(ProcessEvent.disconnect).to(ProcessState.IDLE),
                                        ),
                                        on(ProcessEvent.disconnect).to(ProcessState.IDLE),
                                    ),
                                on(ProcessEvent.disconnect).to(ProcessState.IDLE),
                            ),
                    ),
            )
            .withListener(StateMachineListener())
    }

    override fun handleBroadcast(intent: Intent) {
        // An intent without an action is ignored.
        val action = intent.action ?: return
        when (action) {
            "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> connectionState.isConnected = true

            "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                connectionState.isConnected = false

                // A link drop is reported only while a handshake is in progress. In IDLE it just
                // clears the connected flag. Code 406 is stored on stackLayer so reportError can
                // read it when the disconnect event fires.
                if (stackLayer.state != ProcessState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    stackLayer.error = ErrorCodeException(406)
                    stackLayer.trigger(ProcessEvent.disconnect)
                }
            }

            "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Both flags must already be true. Otherwise the broadcast is only logged and the
                // machine does not move.
                if (connectionState.isServicesDiscovered && connectionState.isConnected) {
                    logger.info(
                        "\u04ff Connected with services, elapsed: ${ElapsedTimer.getElapsedSeconds()} sec",
                    )
                    logger.debug(
                        "Triggering connectedWithServices when: ${stackLayer.state.code}",
                    )
                    stackLayer.trigger(ProcessEvent.connectedWithServices)
                } else {
                    logger.warn(
                        "Triggered connectedWithServices when running: " +
                            "${connectionState.isServicesDiscovered} and connected: ${connectionState.isConnected}",
                    )
                }
            }

            "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${data ?: "nulls"}")

                // Data is used only while waiting for the version read. Notifications in any other
                // state are dropped here.
                if (stackLayer.state != ProcessState.READ_PROTOCOL_INFO) {
                    return
                }
                if (data == null) {
                    stackLayer.trigger(ProcessEvent.unexpectedResponse)
                    return
                }
                // Payloads shorter than six characters are rejected before parsing. For example,
                // "0102" (length 4) triggers unexpectedResponse.
                if (data.length < 6) {
                    stackLayer.trigger(ProcessEvent.unexpectedResponse)
                    return
                }
                // A parse failure triggers unexpectedResponse. getOrNull then yields null, so the
                // block below is skipped.
                val params = runCatching { BleParameters(data, BleVersion.VERSION_BLE_2) }
                if (params.isFailure) {
                    stackLayer.trigger(ProcessEvent.unexpectedResponse)
                }
                params.getOrNull()?.let { bleParams ->
                    stackLayer.parameters = bleParams
                    // Parameters are stored for any successful parse, but the machine moves on
                    // only when the raw data equals "01". Any other value leaves it in
                    // READ_PROTOCOL_INFO.
                    if (bleParams.getRawData().compareTo("01") == 0) {
                        stackLayer.trigger(ProcessEvent.receivedProtocolInfo)
                    }
                }
            }

            "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // A write acknowledgement advances the machine only while the activation write is
                // pending. It then starts the version read.
                if (stackLayer.state != ProcessState.WRITE_APP_PROTOCOL) {
                    return
                }
                stackLayer.trigger(ProcessEvent.readProtocolInfo)
            }
        }
    }

    // region State handlers

    @Suppress("unused")
    private fun onServicesDiscovered(transition: TransitionContext) {
        logger.debug("onServicesDiscovered")
        // Entering CONNECTED_WITH_SERVICES leads straight on to the activation write.
        transition.queue(ProcessEvent.writeAppProtocol)
    }

    @Suppress("unused")
    private fun onIdle(@Suppress("UNUSED_PARAMETER") transition: TransitionContext) {
        // Nothing to do when idle.
    }

    @Suppress("unused")
    private fun reportError(transition: TransitionContext) {
        // The stored error decides whether the key is attached. 409 always attaches digitalKey,
        // and 406 attaches it only when protocol reports isReady. Any other code attaches none,
        // and a missing error is published as 400. For example, a link drop after the protocol is
        // ready publishes 406 together with the key.
        val error = stackLayer.error
        if (error != null) {
            val getDK = when (error.code) {
                409 -> true
                406 -> protocol?.isReady == true
                else -> false
            }
            publishError(error, true, if (getDK) digitalKey else null)
        } else {
            publishError(ErrorCodeException(400), true)
        }
    }

    @Suppress("unused")
    private fun onConnecting(@Suppress("UNUSED_PARAMETER") transition: TransitionContext) {
        // Nothing to do while connecting.
    }

    @Suppress("unused")
    private fun writeActivation(transition: TransitionContext) {
        val services = bleService.getGattServices()
        // Exactly one GATT service is required; null, zero or several services all disconnect. No
        // error code is set on this path.
        if (services?.size != 1) {
            transition.trigger(ProcessEvent.disconnect)
            return
        }
        val service = services[0]
        val characteristic = service.getCharacteristic(
            UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"),
        )

        // The activation payload is a TLV with tag 0 and the single byte 0x01. It is wrapped in
        // ConnectionSpecs and encoded by TlvParser before being written.
        val command = Tlv(0, byteArrayOf(0x01))

        val connectionSpecs = ConnectionSpecs.of(command)

        val value = TlvParser.encode(connectionSpecs)

        characteristic.value = value
        // A false result disconnects. On success the next step waits for
        // ACTION_DATA_WRITE_FINISHED in handleBroadcast.
        if (!bleService.writeCharacteristic(characteristic)) {
            logger.debug("Write failed, calling disconnect")
            transition.trigger(ProcessEvent.disconnect)
        }
        logger.debug("SBAPS successfully activated: JustIN Mobile")
    }

    @Suppress("unused")
    private fun readVersionInfo(transition: TransitionContext) {
        val services = bleService.getGattServices()
        if (services?.size != 1) {
            // On this path the disconnect carries 409, which reportError publishes together with
            // digitalKey.
            transition.error = ErrorCodeException(409)
            transition.trigger(ProcessEvent.disconnect)
            return
        }
        val service = services[0]
        val characteristic = service.getCharacteristic(
            UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"),
        )

        // The value read comes back as an ACTION_DATA_AVAILABLE broadcast and is parsed in
        // handleBroadcast.
        if (!bleService.readCharacteristic(characteristic)) {
            logger.debug("Read failed, calling disconnect")
            transition.trigger(ProcessEvent.disconnect)
            return
        }
        logger.debug("Version info successfully read")
    }

    @Suppress("unused")
    private fun handleProtocolVersion(transition: TransitionContext) {
        val services = bleService.getGattServices()
        if (services?.size != 1) {
            transition.error = ErrorCodeException(409)
            transition.trigger(ProcessEvent.disconnect)
            return
        }
        logger.debug(
            "Handle protocol version. Device version: ${stackLayer.parameters?.encodedValue}",
        )

        reset()

        // A missing, empty or unsupported version fails with 412. The null check comes first, so
        // the !! on the right side only runs on a non-empty value.
        if (stackLayer.parameters?.encodedValue.isNullOrEmpty() ||
            !BleProtocolHelper.isSupportedVersion(stackLayer.parameters!!.encodedValue)
        ) {
            logger.debug("Error managing received version")
            val exception = ErrorCodeException(412)
            transition.error = exception
            logger.warn(exception.message ?: "null")
            transition.trigger(ProcessEvent.disconnect)
            return
        }

        logger.debug("Finished Bluetooth Low Energy initialization")

        // The key request uses installationId and unitId from the payload. Either may be null when
        // the payload is absent.
        digitalKey = stackLayer.parameters?.let { params ->
            val context = KeyRequest(params.getPayload()?.installationId, params.getPayload()?.unitId)
            keyService.requestKey(context)
        }

        // Without a key the handshake stops with 402 before any protocol is created.
        if (digitalKey == null) {
            logger.debug("Got null digital key")
            transition.error = ErrorCodeException(402)
            transition.trigger(ProcessEvent.disconnect)
            return
        }

        // The protocol is chosen from the same encoded version that passed the support check
        // above. A null result disconnects without setting an error.
        protocol = BleProtocolHelper.createProtocol(
            stackLayer.parameters!!.encodedValue,
            context,
            bleService,
            keyService,
            callbacks,
        )

        if (protocol == null) {
            transition.trigger(ProcessEvent.disconnect)
            return
        }

        // Control passes to the version-specific protocol. This machine has only a disconnect
        // transition left from HANDLE_PROTOCOL_VERSION.
        protocol!!.start(digitalKey!!)
    }

    // endregion
}
