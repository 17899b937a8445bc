/*
 * Implements a byte-command protocol layer over a digital key with four commands: OPEN, CLOSE,
 * READ TAG and WRITE TAG, each selected by the first byte of a packet. processCommand parses the
 * packet and consults a two-state machine (READY, CONNECTED). It validates the packet for that
 * command, delegates to the tag read/write helpers and encodes the reply as a status byte, with
 * tag data appended after a successful read. The key and the rwEnabled flag are shared state for
 * every tag operation. They are set at construction, or later by OPEN through
 * StackOutput.openSession. CLOSE may store an operation-result byte into the audit tag before the
 * machine returns to READY.
 */
package app.ble

import app.ble.ProtocolManager.Result.GENERIC_ERROR
import app.ble.ProtocolManager.Result.SUCCESS
import key.DigitalKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory as LoggerFactory2
import java.lang.System.arraycopy

/**
 * The coordinator is only consulted once, in initStateMachine, to decide whether the key is
 * preloaded from the output at construction.
 */
open class ProtocolManager(
    private val mStateCoordinator: CoordinatorCallbacks,
    private val outputInstance: StackOutput
) {

    /**
     * Stays null until readKey at construction or openSession on OPEN succeeds; every tag
     * operation throws ProtocolLayerException while it is null.
     */
    private var key: DigitalKey? = null
    /**
     * Gates writes to every tag except the audit and legacy audit tags; true after a successful
     * preload, otherwise whatever openSession returned as the second element.
     */
    private var rwEnabled = false
    private var logger: Logger = LoggerFactory2.getLogger(ProtocolManager::class.java)

    /**
     * Building the state machine here guarantees fsm and listener are set before processCommand
     * can read the current state.
     */
    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        initStateMachine()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    /**
     * Creates a machine starting in READY whose only transitions are OPEN to CONNECTED and CLOSE
     * back to READY. The listener is attached for state queries. Calling this again replaces both
     * fsm and listener, which resets the state to READY.
     */
    fun initStateMachine() {
        // READY --OnOpen--> CONNECTED --OnClose--> READY
        fsm = StateMachineBuilder.create(State.READY)
            .transit(
                StateMachineBuilder.on(Event.OnOpen).to(State.CONNECTED)
                    .withSubTransitions(
                        StateMachineBuilder.on(Event.OnClose).to(State.READY)
                            .build()
                    )
            )
            .build(StateMachineListener())

        listener = StateListener()
        fsm.addListener(listener)

        // For any coordinator other than LocalCoordinator the key is read eagerly. A failure is
        // only logged, leaving key null so tag commands throw until an OPEN loads one.
        if (mStateCoordinator !is LocalCoordinator) {
            fsm.registerEventListener(Event.OnOpen, listener)
            try {
                key = outputInstance.readKey()
                rwEnabled = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: ${e.localizedMessage!!}")
                key = null
            }
        }
    }

    /**
     * openSession yields a pair: the key and the read/write permission. On any exception the key
     * is cleared and NOT_FOUND is returned, while rwEnabled keeps its previous value.
     */
    fun loadKey(input: ByteArray): Result {
        return try {
            outputInstance.openSession(input).run {
                key = this.first
                rwEnabled = this.second
            }
            Result.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage!!}")
            key = null
            Result.NOT_FOUND
        }
    }

    /**
     * Only the first byte is inspected, for example the packet 02 10 maps to ReadTag. Length and
     * content are checked later by the validate methods. An empty packet or a first byte outside 0
     * to 3 throws instead of returning a value.
     */
    fun parseCommand(input: ByteArray): Command2 {
        if (input.isEmpty()) throw ProtocolLayerException("Invalid JustIN Mobile Protocol Command size")
        return when (input[0].toInt()) {
            // apply on an enum constant returns that same constant, so the block only adds
            // logging.
            0 -> Command2.Open.apply { logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${toHex(input)}") }
            1 -> Command2.Close.apply { logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${toHex(input)}") }
            2 -> Command2.ReadTag.apply { logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${toHex(input)}") }
            3 -> Command2.WriteTag.apply { logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${toHex(input)}") }
            else -> throw ProtocolLayerException("Invalid JustIN Mobile Protocol Command Tag")
        }
    }

    /**
     * Throws when the key is absent, the tag with knTagId is missing, or its data is null, because
     * every null collapses into the elvis branch.
     */
    fun readKnTag(): ByteArray {
        val kn = ByteValue(
            StackVersion.knTagId
        )
        return key?.getTag(kn)?.data ?: throw ProtocolLayerException("Key wasn't initialized")
    }

    /**
     * Open so subclasses can supply kN differently; the null check gives a clearer message than
     * readKnTag's.
     */
    open fun getKn(): ByteArray {
        if (key == null) throw ProtocolLayerException("No key selected, cannot provide kN")
        return readKnTag()
    }

    /**
     * The reply is just the result code, for example NOT_FOUND becomes the single byte 0x02.
     */
    fun statusResponse(result: Result): ByteArray =
        byteArrayOf(result.code)

    fun openStatus(result: Result): ByteArray =
        statusResponse(result)

    fun writeStatus(result: Result): ByteArray =
        statusResponse(result)

    /**
     * Sets the first byte of the audit tag data to the operation result, or makes it a one-byte
     * array if it was empty. For example, data 00 AA BB with opResult 05 becomes 05 AA BB. Errors
     * are logged, not rethrown, so the caller still reports success.
     */
    fun updateOpResult(opResult : Byte) {
        val digitalKey = key ?: throw ProtocolLayerException("Key wasn't retrieved on initialization")
        try {
            val auditTag = digitalKey.getTag(ByteValue(StackVersion.auditTagId))
            val opResultData = auditTag?.data
            if (opResultData != null) {
                if (opResultData.isEmpty()) {
                    auditTag.data = byteArrayOf(opResult)
                }
                else {
                    // The array is modified in place and then assigned back so the tag's setter
                    // receives it.
                    opResultData[0] = opResult //replace only first byte
                    auditTag.data = opResultData
                }
            }
            //set tag
            digitalKey.addTag(auditTag!!)
            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as $opResult")
        }catch (e : Exception)
        {
            logger.error("JustIN Mobile Protocol layer,updateOpResult: ${e.localizedMessage}")
        }
    }

    /**
     * Wraps the raw audit bytes in a KeyWriteResponse and stores its rawData as the audit tag's
     * data. A null or empty audit throws before the try, so only later failures are swallowed and
     * logged.
     */
    fun updateAudit(audit : ByteArray?){
        val digitalKey = key ?: throw ProtocolLayerException("Key wasn't retrieved on initialization")
        if (audit == null  || audit.isEmpty()) throw ProtocolLayerException("Invalid audit and opResult size")
        try {
            val auditTag = digitalKey.getTag(ByteValue(StackVersion.auditTagId))
            val keyWriteResponse = KeyWriteResponse(audit)
            auditTag!!.data = keyWriteResponse.rawData
            //set tag
            digitalKey.addTag(auditTag)
        }catch (e : Exception)
        {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
        }
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the result. A missing tag
     * gives NOT_FOUND, a public tag gives GENERIC_ERROR and a non-writable tag gives NOT_FOUND.
     * Outside a session, a tag without WRITE_WITHOUT_SECURITY gives GENERIC_ERROR. Only then are
     * audit handling and the rwEnabled gate applied.
     */
    fun writeTagData(
        tagNum: ByteValue,
        value: ByteArray,
        inSession: Boolean
    ): Result {
        val digitalKey = key ?: throw ProtocolLayerException("Key wasn't retrieved on initialization")
        logger.debug("JustIN Mobile Protocol layer (writeTagData)")
        // apply returns NOT_FOUND itself; the block only logs.
        val currentTag = digitalKey.getTag(tagNum) ?: return Result.NOT_FOUND.apply {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
        }

        if (currentTag.isPublic) return Result.GENERIC_ERROR.apply {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${toHex(currentTag.id.value)}): Forbidden")
        }

        //Check if tag is writable
        if (!currentTag.attributes!!.contains(Tag.Attribute.WRITABLE))
            return Result.NOT_FOUND.also {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - ${toHex(currentTag.id.value)}): Tag not writable")
            }

        if (!inSession) {
            if (!currentTag.attributes.contains(Tag.Attribute.WRITE_WITHOUT_SECURITY))
                return Result.GENERIC_ERROR.also {
                    logger.debug("JustIN Mobile Protocol layer (writeTagData - ${toHex(currentTag.id.value)}): WRITE_WITHOUT_SECURITY flag missing while not in a session")
                }
        }

        // The audit tag is handled before the rwEnabled check, so audit writes succeed even when
        // read/write was not enabled by OPEN.
        if (currentTag.id == ByteValue(StackVersion.auditTagId)) {
            updateAudit(value)
            return Result.SUCCESS
        } else {
            // Compares the requested tagNum, not the stored tag's id, so equality of ByteValue
            // decides whether the legacy audit tag bypasses the gate.
            if (!rwEnabled && tagNum != ByteValue(
                    StackVersion.legacyAuditTagId
                )
            ) {
                return Result.NOT_FOUND.also {
                    logger.debug("JustIN Mobile Protocol layer (writeTagData - ${toHex(currentTag.id.value)}): R/W operation not enabled")
                }
            }
        }

        logger.debug("JustIN Mobile Protocol layer (writeTagData - ${toHex(currentTag.id.value)}): Got ${toHex(value)}")
        // A legacy audit write is converted into the new audit format, while any other tag has its
        // data replaced wholesale by the received value.
        when (currentTag.id) {
            ByteValue(StackVersion.legacyAuditTagId) -> {
                updateLegacyAudit(value)
            }

            ByteValue(StackVersion.auditTagId) -> {
                updateAudit(value)
            }

            else -> {
                currentTag.data = value
                digitalKey.addTag(currentTag)
            }
        }

        return Result.SUCCESS
    }

    /**
     * The CLOSE packet's second byte is the optional operation result. For example, CLOSE 01 07
     * stores 07 in the audit tag. SUCCESS is returned even if updateOpResult logged a failure.
     */
    fun setOpResult(input: ByteArray): Result {
        if (key == null) throw ProtocolLayerException("No key is present")
        //If there is Optional OpResult value proceed set it
        if (input.size > 1) updateOpResult(input[1])
        return Result.SUCCESS
    }

    /**
     * Accepts exactly 29 bytes and splits them into two TLVs, which are serialized and processed
     * by CryptoHelper together with the current op-result byte. The op-result byte is the first
     * audit byte, or 0x00 when the data is empty. The result is wrapped in a KeyWriteResponse and
     * stored in the audit tag, not the legacy one. Unlike updateAudit, failures are rethrown as
     * ProtocolLayerException.
     */
    fun updateLegacyAudit(audit : ByteArray?){
        val digitalKey = key ?: throw ProtocolLayerException("Key wasn't retrieved on initialization")
        if (audit == null || audit.isEmpty() || (audit.size != 29) ) throw ProtocolLayerException("Invalid legacy audit size")
        try {
            val auditTag = digitalKey.getTag(ByteValue(StackVersion.auditTagId))!!
            val opResultData = auditTag.data
            val auditToGenerateKwr =
                ArrayList<Tlv>()


            // Bytes 0 to 12 (13 bytes) become type 2 and bytes 13 to 28 (16 bytes) become type 1,
            // which together cover all 29 input bytes.
            auditToGenerateKwr.add(Tlv(2L, audit.copyOfRange(0,13)))
            auditToGenerateKwr.add(Tlv(1L, audit.copyOfRange(13,29)))


                auditTag.data = (KeyWriteResponse(
                    CryptoHelper.process(
                        if (opResultData.isEmpty()) {
                            0x00.toByte()
                        } else {
                            opResultData[0]
                        }, TlvParser.serialize(auditToGenerateKwr)
                    )
                )
                    .rawData)


                //set tag
                digitalKey.addTag(auditTag)
        }catch (e : Exception)
        {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
            throw ProtocolLayerException("Legacy audit not stored")
        }
    }

    /**
     * The packet layout is command byte, tag id, then value. For example, 03 10 AA BB writes AA BB
     * to tag 10, and 03 10 writes an empty value. validateWriteTag guarantees at least two bytes
     * before this runs.
     */
    fun writeTag(input: ByteArray, inSession: Boolean): Result {
        if (key == null) throw ProtocolLayerException("No key is present or requested tag is not valid")

        val tagNum = ByteValue(byteArrayOf(input[1]))
        val value = ByteArray(input.size - 2).also {
            arraycopy(input, 2, it, 0, input.size - 2)
        }

        return writeTagData(
            tagNum,
            value,
            inSession
        )
    }

    /**
     * Public tags are returned without attribute or session checks. Other tags need READABLE and,
     * outside a session, READ_WITHOUT_SECURITY. Failures carry the placeholder byte 0, which
     * buildResponse drops because it only appends data on SUCCESS.
     */
    fun getTagData(
        tagNum: ByteValue,
        inSession: Boolean
    ): Pair<Result, ByteArray> {
        val digitalKey = key ?: throw ProtocolLayerException("Key wasn't initialized")
        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val currentTag = digitalKey.getTag(tagNum) ?: return Pair(Result.NOT_FOUND, byteArrayOf(0)).apply {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
        }

        if (currentTag.isPublic) return Pair(Result.SUCCESS, currentTag.data).apply {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${toHex(currentTag.id.value)}): Sending ${currentTag.name}")
        }

        if (!currentTag.attributes!!.contains(Tag.Attribute.READABLE))
            return Pair(Result.NOT_FOUND, byteArrayOf(0)).also {
                logger.debug("JustIN Mobile Protocol layer (getTagData - ${toHex(currentTag.id.value)}): Tag not readable")
            }

        if (!inSession) {
            if (!currentTag.attributes.contains(Tag.Attribute.READ_WITHOUT_SECURITY)) {
                return Pair(Result.GENERIC_ERROR, byteArrayOf(0)).also {
                    logger.debug("JustIN Mobile Protocol layer (getTagData - ${toHex(currentTag.id.value)}): READ_WITHOUT_SECURITY flag missing while not in a session")
                }
            }
        }

        logger.debug("JustIN Mobile Protocol layer (getTagData - ${toHex(currentTag.id.value)}): Sending ${currentTag.name}")
        return Pair(Result.SUCCESS, currentTag.data)
    }

    fun readTag(input: ByteArray, inSession: Boolean): Pair<Result, ByteArray> {
        if (key == null) throw ProtocolLayerException("No key is present or requested tag is not valid")
        // Byte 1 is the tag id; validateReadTag guarantees the packet is exactly two bytes, so
        // this index exists.
        val tagNum = ByteValue(byteArrayOf(input[1]))

        return getTagData(tagNum, inSession)
    }

    /**
     * The size is checked first, so an 8-byte packet starting with 00 still fails. The size check
     * also protects input[0] from an empty array.
     */
    fun validateOpen(input: ByteArray): Result {
        //Open is evaluated before entering in session (at least 9 bytes)
        return when {
            (input.size < 9) -> GENERIC_ERROR.also {
                logger.debug("Invalid OPEN size")
            }

            input[0] == 0.toByte() -> SUCCESS
            else -> GENERIC_ERROR.also {
                logger.debug("Invalid OPEN Command value")
            }
        }
    }

    /**
     * CLOSE must be exactly two bytes with first byte 01, so setOpResult always sees the op-result
     * byte.
     */
    fun validateClose(input: ByteArray): Result {
        //Close is evaluated after session is established, while state machine state = CONNECTED
        return when {
            (input.size != 2) -> GENERIC_ERROR.also {
                logger.debug("Invalid CLOSE size")
            }

            input[0] == 1.toByte() -> SUCCESS
            else -> GENERIC_ERROR.also {
                logger.debug("Invalid CLOSE Command value")
            }
        }
    }

    /**
     * READ TAG must be exactly two bytes (command, tag id) with first byte 02.
     */
    fun validateReadTag(input: ByteArray): Result {
        return when {
            (input.size != 2) -> GENERIC_ERROR.also {
                logger.debug("Invalid READ TAG size")
            }

            input[0] == 2.toByte() -> SUCCESS
            else -> GENERIC_ERROR.also {
                logger.debug("Invalid READ TAG Command value")
            }
        }
    }

    /**
     * WRITE TAG needs at least the command and tag id bytes, with first byte 03. Any further bytes
     * form the value.
     */
    fun validateWriteTag(input: ByteArray) = when {

        (input.size < 2) -> GENERIC_ERROR.also {
            logger.debug("Invalid WRITE TAG size")
        }

        input[0] == 3.toByte() -> SUCCESS
        else -> GENERIC_ERROR.also {
            logger.debug("Invalid WRITE TAG Command value")
        }
    }

    /**
     * Failures yield only the status byte, while success prefixes the status to the data. For
     * example, SUCCESS with AA BB becomes 00 AA BB, and NOT_FOUND with 00 becomes 02.
     */
    fun buildResponse(from: Pair<Result, ByteArray>): ByteArray {
        val status = byteArrayOf(from.first.code)

        if (from.first != SUCCESS)
            return status

        val value = from.second
        return ByteArray(1 + value.size).apply {
            arraycopy(status, 0, this, 0, status.size)
            arraycopy(value, 0, this, status.size, value.size)
        }
    }

    /**
     * parseCommand runs outside the try, so empty or unknown packets throw ProtocolLayerException
     * directly. In READY only OPEN is handled, and any other command returns 01 without a
     * transition. In CONNECTED, OPEN is rejected, READ and WRITE leave the state unchanged, and
     * CLOSE returns to READY.
     */
    open fun processCommand(input: ByteArray, inSession: Boolean): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${toHex(input)}")
        val command = parseCommand(input)
        return try {
            // The listener reports the machine's current state, which is cast to this class's
            // State enum to pick the branch.
            when (listener.currentState() as State) {
                State.READY -> {
                    if (command == Command2.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${toHex(input)}")
                        val result = validateOpen(input)
                        val response =
                            if (result == SUCCESS) openStatus(loadKey(input)) else buildResponse(
                                Pair(
                                    result, byteArrayOf()
                                )
                            )
                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${toHex(response)}")
                        // The event fires after the response is built and whatever the result, so
                        // a rejected or failed OPEN still moves the machine to CONNECTED.
                        fsm.fireEvent(Event.OnOpen, listener)
                        return response
                    } else {
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        return openStatus(GENERIC_ERROR)
                    }
                }

                State.CONNECTED -> {
                    when (command) {

                        Command2.Open -> {
                            return openStatus(GENERIC_ERROR)
                        }

                        Command2.Close -> {
                            logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${toHex(input)}")
                            val result = validateClose(input)
                            val response =
                                if (result == SUCCESS) statusResponse(
                                    setOpResult(
                                        input
                                    )
                                ) else statusResponse(result)
                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${toHex(response)}")
                            // As with OPEN, the machine returns to READY even when the CLOSE
                            // packet failed validation.
                            fsm.fireEvent(Event.OnClose, listener)
                            return response
                        }

                        Command2.ReadTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${toHex(input)}")
                            val result = validateReadTag(input)
                            val response =
                                if (result == SUCCESS) readTag(
                                    input,
                                    inSession
                                ) else Pair(result, byteArrayOf(0))
                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ${toHex(buildResponse(response))}")
                            return buildResponse(response)
                        }

                        Command2.WriteTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${toHex(input)}")
                            val result = validateWriteTag(input)
                            val response =
                                if (result == SUCCESS) writeStatus(
                                    writeTag(
                                        input,
                                        inSession
                                    )
                                ) else writeStatus(result)
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${toHex(response)}")
                            return response
                        }
                    }
                }
            }
        } catch (e: InvalidEventException) {
            logger.error("Invalid event, logic violation: ${e.localizedMessage}")
            throw ProtocolLayerException(e.localizedMessage ?: "null")
        }
    }

    //State machine variables
    private lateinit var fsm : EventMachine
    /**
     * The same listener is registered on the machine and queried for the current state in
     * processCommand.
     */
    private lateinit var listener: StateListener

    //State machine objects
    enum class Command2 {
        /**
         * The declaration order matches the first-byte values 0 to 3 mapped in parseCommand.
         */
        Open, Close, ReadTag, WriteTag
    }

    enum class State : app.ble.State {
        READY, CONNECTED;
        /**
         * Both states report the same key, so they are distinguished by the constant rather than
         * by this key.
         */
        override fun stateKey() = "nfs_state"
    }

    enum class Event : app.ble.Event {
        OnOpen, OnClose
    }

    /**
     * Inherits all behaviour from BaseStackLayer, including the currentState query used by
     * processCommand.
     */
    inner class StateListener : BaseStackLayer()

    /**
     * The code is the status byte placed at the start of every response.
     */
    enum class Result(val code: Byte) {
        SUCCESS(0x00), GENERIC_ERROR(0x01), NOT_FOUND(0x02)
    }
    //State machine objects END
}
