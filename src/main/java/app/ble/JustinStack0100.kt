package app.ble

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class JustinStack0100(coordinator: CoordinatorCallbacks, output: StackOutput) {
    private val log: Logger = LoggerFactory.getLogger(JustinStack0100::class.java)

    private val codec: ProtocolManager
    private val transport: SspLayer

    init {
        log.debug("Initializing JustinStack0100 layer")
        // Create ProtocolManager and SspLayer
        this.codec = ProtocolManager(coordinator, output)
        this.transport = SspLayer(this.codec)

        log.debug("JustinStack0100 layer initialized")
    }

    /**
     * Main entry point to process incoming BLE messages.
     * The message is processed by the SspLayer.
     *
     * @param input encoded message for SspLayer
     */
    open fun process(input: ByteArray): ByteArray {
        // The coordinator writes the returned bytes back to the lock's characteristic.
        return transport.processPacket(input)
    }
}
