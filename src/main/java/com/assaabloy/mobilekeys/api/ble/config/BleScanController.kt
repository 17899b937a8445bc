/*
 * Runs BLE reader scanning and the reader-opening sessions that scan results trigger. setUp posts
 * startScanner, which builds the ScanSession. Scan results then reach onResult, where the opening
 * trigger mediator chooses a network open, a BLE open or nothing. openAction takes the shared
 * session registry, may pause scanning, creates a BLE session and connects through the GATT
 * connection. The end-of-session callbacks (onDisconnected, onConnectionFailed, onTimeout) record
 * the session report, post events to the EventBus and call finishSession, which releases the
 * registry and either restarts scanning or completes a stop that was deferred. Most entry points
 * post their work to eventSink, and a stop that arrives while the registry is held is parked in
 * stopPending and pendingCallback.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import callback.StopCallback
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.transport.BleMessageChannel
import com.assaabloy.mobilekeys.api.ble.transport.BleSessionFactory
import com.assaabloy.mobilekeys.api.ble.transport.SessionProvider
import com.assaabloy.mobilekeys.api.ble.timer.LinkPacket
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.ConnectionFactory
import com.assaabloy.mobilekeys.api.ble.gatt.BaseGattConnection as GattConnection
import com.assaabloy.mobilekeys.api.ble.gatt.auto.AutoConnectGatt
import com.assaabloy.mobilekeys.api.ble.connection2.BleConnectionManager
import com.assaabloy.mobilekeys.api.ble.connection2.PooledScanResult
import com.assaabloy.mobilekeys.api.ble.connection2.ScanDefaults
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice as ScanPeripheral
import com.assaabloy.mobilekeys.api.ble.connection2.ScanResultCache
import com.assaabloy.mobilekeys.api.ble.connection2.ScanResultListener
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import com.assaabloy.mobilekeys.api.ble.scanner.session.BleScanSession
import com.assaabloy.mobilekeys.api.ble.config.setup.SessionConfig
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ApduTransport
import com.assaabloy.mobilekeys.api.internal.BleSessionRegistry
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.StatisticsProvider
import com.assaabloy.mobilekeys.api.internal.events.EventBus
import com.assaabloy.mobilekeys.api.internal.dispatch.LooperExecutor
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvents
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.SessionReporter
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.common.util.collection.isOneOf
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharIndex
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Acts as scanner, connection listener, scan and peripheral listener, message channel and GATT
 * event listener at once, so the factories and sessions created in startScanner call back into
 * this same instance. statusListener is a var because startScanner sets its value and stopAsync
 * clears it.
 */
internal class BleScanController(
    private val eventSink: LooperExecutor,
    private val callbacks: ScanStateCallbacks,
    private val scanDefaults: ScanDefaults,
    private val connectionFactory: ConnectionFactory,
    private val sessionFactory: BleSessionFactory,
    private val adapterProvider: SessionProvider,
    private var statusListener: BluetoothModeController.ObjectHolder
) : BleScanner,
    ReaderConnectionListener,
    ScanStateCallbacks,
    PeripheralListener,
    ScanResultListener,
    BleMessageChannel,
    BleEventListener {

    /**
     * Assigned only inside startScanner on the eventSink thread. canScan and stop check
     * isInitialized, but the other members read it directly, so calling them before setUp's posted
     * task has run throws UninitializedPropertyAccessException.
     */
    private lateinit var session: ScanSession
    // Set when a stop request arrives while a reader session is still running
    private var stopPending = false
    /**
     * Holds the callback of a stop that stopAsync deferred. The next stopAsync that actually tears
     * down invokes this callback instead of its own argument, then clears it. A second deferred
     * stop overwrites it.
     */
    private var pendingCallback: StopCallback? = null
    /**
     * Replaced with a new report in openAction before each connect attempt. The connection and
     * transfer callbacks write into whichever report is current, so they assume openAction has run
     * at least once.
     */
    private lateinit var sessionReport: BleSessionReport
    /**
     * Set only after gatt.connect succeeds and never reset here, so it keeps the last connected
     * action until the next successful connect. Readers use null-safe calls, so before any connect
     * they pass null reader and type.
     */
    private var pendingTrigger: OpeningTriggerAction? = null
    /**
     * Written by startScanAsync when scanning was not running, and passed to
     * SessionReporter.report as the start reference for every session report.
     */
    private var lastSessionStartMs: Long = 0
    /**
     * The logger comes from a static method invoked reflectively with this class as its argument.
     * The Method object is stored in ReflectionCache.methods under a fixed key, so the class load
     * and lookup only run when that key is missing.
     */
    private val logger: Log4KeysLogger = try {
        val args = arrayOf<Any?>(BleScanController::class.java)
        val methods = ReflectionCache.methods as MutableMap<Any?, Any?>
        var method = methods[-697036319]
        if (method == null) {
            method = (ReflectionCache.loadClass(
                (ViewConfiguration.getTouchSlop() shr 8) + 752,
                (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                43 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
            ) as Class<*>).getMethod("", Class::class.java)
            methods[-697036319] = method
        }
        (method as Method).invoke(null, *args) as Log4KeysLogger
    } catch (e: Throwable) {
        // Unwraps the cause, such as the target exception of an InvocationTargetException, so the
        // underlying error propagates; if there is no cause, the original throwable is rethrown.
        throw e.cause ?: e
    }

    /**
     * Returns itself, so the three on-connection methods below receive the callbacks and turn them
     * into EventBus events.
     */
    override fun getReaderConnectionListener(): ReaderConnectionListener = this

    override fun getScanConfiguration(): ScanConfiguration = session.scanConfiguration

    /**
     * Lists the readers the current ReaderFactory has collected; this requires the session to
     * exist.
     */
    override fun listReaders(): List<Reader> = session.readerScanner.getEntries()

    override fun onReaderConnectionClosed(
        reader: Reader?,
        result: OpeningResult
    ) {
        // All three connection notifications are only forwarded as events built by
        // ConnectionEvents; no session state changes here.
        notifyEvent(ConnectionEvents.closed(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?,
        type: OpeningType?,
        status: OpeningStatus
    ) {
        notifyEvent(ConnectionEvents.failed(reader, type, status))
    }

    override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType) {
        notifyEvent(ConnectionEvents.opened(reader, type))
    }

    /**
     * The busy check runs on the caller's thread before posting. openAction checks canOpenReader
     * again on the eventSink thread, because the connection may change between the two checks.
     */
    override fun open(reader: Reader, type: OpeningType) {
        if (canOpenReader(reader)) {
            eventSink.post {
                openReaderAsync(this, reader, type)
            }
        }
    }

    /**
     * No busy check here. flag asks openNetworkReader to fall back to a BLE open when the network
     * open fails or is impossible.
     */
    override fun openNetwork(
        reader: Reader,
        type: OpeningType,
        flag: Boolean
    ) {
        eventSink.post {
            openNetworkReader(this, reader, flag, type)
        }
    }

    /**
     * Resets the scan manager's state only when it is not already running (see startScanAsync).
     */
    fun startScanning() {
        eventSink.post {
            startScanAsync(this)
        }
    }

    /**
     * Order is opening trigger, then scan manager, then the external callbacks, so the trigger and
     * scan manager have updated before outside listeners hear of the change.
     */
    override fun onScanStarted() {
        session.openingTrigger.readersInRange()
        session.scanManager.onScanStarted()
        callbacks.onScanStarted()
    }

    override fun onScanStopped() {
        callbacks.onScanStopped()
    }

    /**
     * Mirrors onScanStarted: the trigger is told first, then the scan manager, then the external
     * callbacks.
     */
    override fun onScanPaused() {
        session.openingTrigger.noReadersInRange()
        session.scanManager.onScanPaused()
        callbacks.onScanPaused()
    }

    override fun onScanResumed() {
        callbacks.onScanResumed()
    }

    /**
     * Resets the reader list and starts the opening trigger before posting the scanning-started
     * event, so event subscribers see a fresh reader list.
     */
    override fun onStart() {
        val scanner: ScanSession = session
        scanner.readerScanner.reset()
        scanner.openingTrigger.start()
        EventBus.getInstance(scanner.context).post(ScanStateEvent.scanningStarted())
    }

    /**
     * Releases the reader list and stops the trigger before posting the scanning-stopped event.
     */
    override fun onStop() {
        val scanner: ScanSession = session
        scanner.readerScanner.release()
        scanner.openingTrigger.stop()
        EventBus.getInstance(scanner.context).post(ScanStateEvent.scanningStopped())
    }

    /**
     * Logs the address and state, records the disconnect in the current report, and ends the
     * session through finishSession.
     */
    override fun onDisconnected(peripheral: ScanPeripheral?, state: SessionState) {
        val address = StringDecoder.getDeviceAddress(peripheral)
        val prefix = arrayOfNulls<Any>(1)
        // decodeString returns its text through the one-element array passed as the last argument.
        decodeString(
            TextUtils.indexOf("", '0', 0, 0) + 40,
            MotionEvent.axisFromString("") + 455,
            (ExpandableListView.getPackedPositionChild(0L) + 1).toChar(),
            prefix
        )
        val suffix = arrayOfNulls<Any>(1)
        decodeString(
            10 - TypedValue.complexToFloat(0).compareTo(0.0f),
            AudioTrack.getMinVolume().compareTo(0.0f) + 444,
            (View.getDefaultSize(0, 0) + 56915).toChar(),
            suffix
        )
        logger.debug((prefix[0] as String).intern() + address + (suffix[0] as String).intern() + state.name)
        sessionReport.onDisconnect(state)
        finishSession()
    }

    /**
     * The peripheral is cast to Reader; a peripheral of another type would throw
     * ClassCastException.
     */
    override fun onUpdated(peripheral: ScanPeripheral) {
        notifyEvent(ReaderVisibilityEvent.readerUpdated(peripheral as Reader))
    }

    override fun onAdded(peripheral: ScanPeripheral) {
        notifyEvent(ReaderVisibilityEvent.readerAppeared(peripheral as Reader))
    }

    override fun onRemoved(peripheral: ScanPeripheral) {
        notifyEvent(ReaderVisibilityEvent.readerDisappeared(peripheral as Reader))
    }

    /**
     * The guards run in a fixed order. A suspended scan manager drops the result right away. A
     * stopped session or disabled Bluetooth falls through to the warning at the end. An active
     * connection registers the reader but opens nothing. Only after these checks does the trigger
     * decision run.
     */
    override fun onResult(result: PooledScanResult) {
        if (session.scanManager.isSuspended()) {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                PointF.length(0.0f, 0.0f).compareTo(0.0f) + 46,
                CdmaCellLocation.convertQuartSecToDecDegrees(0).compareTo(0.0),
                (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                out
            )
            logger.warn((out[0] as String).intern())
            return
        }
        if (!session.isStopped() && BleSupportHelper.isBleEnabled(session.context)) {
            val scanner: ScanSession = session
            val connected = scanner.connection.isConnected()
            // getOrAdd runs before the connection check, so readers seen during an open session
            // are still added or updated in the reader list.
            val reader = scanner.readerScanner.getOrAdd(result) as Reader
            if (connected) {
                val out = arrayOfNulls<Any>(1)
                decodeString(
                    Gravity.getAbsoluteGravity(0, 0) + 53,
                    KeyEvent.normalizeMetaState(0) + 103,
                    (TextUtils.indexOf("", "", 0, 0) + 30429).toChar(),
                    out
                )
                logger.warn((out[0] as String).intern())
                return
            }
            // The mediator's result supplies both the decision and the action (reader, type and
            // address) used below.
            val triggerResult = scanner.openingTrigger.onScanReceivedInternal(scanner.context, reader)
            val decision = triggerResult.decision()
            val action = triggerResult.action()
            // Both network decisions go through openNetwork; only NETWORK_WITH_FALLBACK sets the
            // fallback flag. For example, with NETWORK_WITH_FALLBACK and a reader without network
            // support, openViaNetwork returns false and open(reader, type) is tried over BLE.
            if (isOneOf(decision, ScanDecision.NETWORK_ONLY, ScanDecision.NETWORK_WITH_FALLBACK)) {
                openNetwork(reader, action.openingType(), decision == ScanDecision.NETWORK_WITH_FALLBACK)
                return
            }
            // For a BLE decision on a busy connection, the trigger is told that the session
            // finished with BUSY, so it gets a result even though no open took place. Any other
            // decision opens nothing.
            if (decision == ScanDecision.BLE) {
                if (!isConnectionBusy(reader)) {
                    openAction(action)
                    return
                }
                scanner.openingTrigger.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType())
            }
            return
        }
        // Reached when the session is stopped or Bluetooth is disabled.
        val out = arrayOfNulls<Any>(1)
        decodeString(
            (Process.myPid() shr 22) + 57,
            46 - TypedValue.complexToFloat(0).compareTo(0.0f),
            (27369 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
            out
        )
        logger.warn((out[0] as String).intern())
    }

    /**
     * Ends the transfer and reports statistics before notifying anyone. finishSession is not
     * called here, so the registry stays held until one of the session-ending callbacks runs.
     */
    override fun onEotReceived(data: ByteArray) {
        val response = OpeningResponse(data)
        sessionReport.onEotReceived(response)
        session.connection.endTransfer()
        session.sessionReporter
            .report(sessionReport, lastSessionStartMs)
        session.openingTrigger
            .sessionFinished(pendingTrigger?.getReaderAddress(), sessionReport.getOpeningStatus(), pendingTrigger?.openingType())
        if (response.status == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(pendingTrigger?.reader(), OpeningResult(response.status, response.responsePayload, pendingTrigger?.openingType()))
            return
        }
        onReaderConnectionFailed(pendingTrigger?.reader(), pendingTrigger?.openingType(), response.status)
    }

    /**
     * Fragment traffic in both directions is only recorded in the current session report.
     */
    override fun onSendingFragment(data: ByteArray) {
        sessionReport.sendingFragment(data)
    }

    override fun onFragmentReceived(data: ByteArray) {
        sessionReport.fragmentReceived(data)
    }

    /**
     * Records the connection code and always returns true.
     */
    override fun onConnected(peripheral: ScanPeripheral, connectionCode: Int): Boolean {
        sessionReport.onConnect(connectionCode)
        return true
    }

    /**
     * The status is fixed to BLUETOOTH_COMMUNICATION_FAILED. The steps run in order: notify
     * listeners, record the disconnect and close in the report, send the statistics, tell the
     * trigger, then finishSession releases the registry and restarts scanning or completes a
     * pending stop.
     */
    override fun onConnectionFailed(peripheral: ScanPeripheral?, state: SessionState) {
        val address = StringDecoder.getDeviceAddress(peripheral)
        val prefix = arrayOfNulls<Any>(1)
        decodeString(
            41 - TextUtils.getOffsetBefore("", 0),
            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 403,
            View.resolveSize(0, 0).toChar(),
            prefix
        )
        val suffix = arrayOfNulls<Any>(1)
        decodeString(
            11 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
            ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 444,
            (56915 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).toChar(),
            suffix
        )
        logger.warn((prefix[0] as String).intern() + address + (suffix[0] as String).intern() + state.name)
        // The safe cast gives null when the peripheral is not a Reader, and the failure event then
        // carries no reader.
        val reader = peripheral as? Reader
        val type = pendingTrigger?.openingType()
        val status = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
        onReaderConnectionFailed(reader, type, status)
        sessionReport.onDisconnect(state)
        sessionReport.onClose(status)
        session.sessionReporter.report(sessionReport, lastSessionStartMs)
        // The trigger gets the address taken from the peripheral here, not from pendingTrigger.
        session.openingTrigger.sessionFinished(address, status, pendingTrigger?.openingType())
        finishSession()
    }

    /**
     * Ends the transfer and disconnects before notifying TIMED_OUT and finishing the session.
     * Unlike onConnectionFailed, this path neither sends the report to the SessionReporter nor
     * tells the opening trigger.
     */
    override fun onTimeout(outPacket: LinkPacket) {
        sessionReport.onTimeout(outPacket)
        session.connection.endTransfer()
        session.connection.disconnect()
        onReaderConnectionFailed(pendingTrigger?.reader(), pendingTrigger?.openingType(), OpeningStatus.TIMED_OUT)
        val out = arrayOfNulls<Any>(1)
        decodeString(
            (Process.myTid() shr 22) + 24,
            View.combineMeasuredStates(0, 0) + 493,
            KeyEvent.keyCodeFromString("").toChar(),
            out
        )
        logger.debug((out[0] as String).intern())
        finishSession()
    }

    /**
     * Every state except CLOSED is written to the report log as a readable phrase. CLOSED instead
     * closes the report.
     */
    override fun onSessionStateChanged(state: SessionState) {
        if (state != SessionState.CLOSED) {
            val report = sessionReport
            val format = arrayOfNulls<Any>(1)
            decodeString(
                16 - ExpandableListView.getPackedPositionChild(0L),
                385 - Process.getElapsedCpuTime().compareTo(0L),
                (30543 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f)).toChar(),
                format
            )
            // The state name gets a capital first letter, the rest in lower case, and underscores
            // become spaces. For example, a name ABC_DEF gives first "A" and rest "bc_def", which
            // is logged as "Abc def".
            val first = state.name.substring(0, 1).uppercase(Locale.ROOT)
            val rest = state.name.lowercase(Locale.ROOT).substring(1)
            val oldValue = arrayOfNulls<Any>(1)
            decodeString(
                -TextUtils.indexOf("", '0'),
                401 - KeyEvent.normalizeMetaState(0),
                (24077 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                oldValue
            )
            val newValue = arrayOfNulls<Any>(1)
            decodeString(
                -TextUtils.indexOf("", '0', 0, 0),
                402 - (ViewConfiguration.getTouchSlop() shr 8),
                (16785 - SystemClock.elapsedRealtimeNanos().compareTo(0L)).toChar(),
                newValue
            )
            report.logEvent(
                String.format(
                    "%s",
                    first + rest.replace("_", " ")
                )
            )
            return
        }
        // Closes the report without a status, unlike onConnectionFailed, which passes
        // BLUETOOTH_COMMUNICATION_FAILED.
        sessionReport.onClose()
    }

    /**
     * The posted resumeScan resets the scan state only while no GATT connection is up, so an open
     * session is never interrupted.
     */
    fun resumeScanning() {
        eventSink.post {
            resumeScan(this)
        }
    }

    /**
     * Session construction is deferred to the eventSink thread, so the session exists only after
     * this posted task runs.
     */
    fun setUp(
        applicationContext: Context,
        scanConfiguration: ScanConfiguration
    ) {
        eventSink.post {
            startScanner(this, applicationContext, scanConfiguration)
        }
    }

    /**
     * Called off the handler thread with a session present, this suspends the scan manager at
     * once, so onResult drops results already queued ahead of stopAsync. stopAsync lifts the
     * suspension when it finishes tearing down. finishSession calls this with no callback, which
     * leaves the stored pendingCallback as the one invoked.
     */
    fun stop(callback: StopCallback? = null) {
        if (!eventSink.isOnHandlerThread()) {
            if (this::session.isInitialized) {
                session.scanManager.setSuspended(true)
            }
        }
        eventSink.post {
            stopAsync(this, callback)
        }
    }

    /**
     * True only after setUp's task has built the session and no stop has torn it down.
     */
    fun canScan(): Boolean = this::session.isInitialized && !session.isStopped()

    /**
     * True when at least one reader in the current list supports enhanced tap; false for an empty
     * list.
     */
    fun hasEnhancedTapReader(): Boolean = session.readerScanner.getEntries().any { it.isEnhancedTapSupported }

    private fun isScanning(): Boolean = session.scanManager.isRunning()

    private fun canOpenReader(reader: Reader): Boolean {
        return !isConnectionBusy(reader)
    }

    /**
     * Returns false when the connection has no peripheral or the peripheral is not a Reader;
     * otherwise it returns isConnected. The reader argument is only used in the warning log, so
     * any open connection counts as busy whichever reader is asked about.
     */
    private fun isConnectionBusy(reader: Reader): Boolean {
        val connectedReader = session.connection.peripheral() as? Reader ?: return false
        val connected = session.connection.isConnected()
        if (connected) {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                (KeyEvent.getMaxKeyCode() shr 16) + 78,
                159 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                out
            )
            logger.warn((out[0] as String).intern(), connectedReader, reader)
        }
        return connected
    }

    /**
     * Wraps the explicit reader and type in an OpeningTriggerAction, so manual opens follow the
     * same path as trigger-driven ones.
     */
    private fun openReaderAsync(
        controller: BleScanController,
        reader: Reader,
        type: OpeningType
    ) {
        controller.openAction(OpeningTriggerAction.openReader(reader, type))
    }

    /**
     * The BLE fallback goes through open(), which checks busy state again and posts one more task.
     */
    private fun openNetworkReader(
        controller: BleScanController,
        reader: Reader,
        flag: Boolean,
        type: OpeningType
    ) {
        if (!controller.openViaNetwork(reader) && flag) {
            controller.open(reader, type)
        }
    }

    /**
     * Returns false without trying when the reader lacks network support or no network is
     * available. Otherwise the result of the synchronous network open is returned, so a false from
     * the controller also allows the fallback.
     */
    private fun openViaNetwork(reader: Reader): Boolean {
        if (!reader.isNetworkSupported) {
            return false
        }
        if (!NetworkTriggerHelper.isNetworkAvailable(
                session.context
            )
        ) {
            return false
        }
        // Assumes the reader connection controller is an ApduTransport; any other type throws
        // ClassCastException.
        val netController: NetworkReaderController =
            (MobileKeysApi.getInstance().getReaderConnectionController() as ApduTransport)
                .networkReaderController()
        val separator = arrayOfNulls<Any>(1)
        decodeString(
            3 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f),
            156 - Color.alpha(0),
            (TextUtils.lastIndexOf("", '0', 0) + 60767).toChar(),
            separator
        )
        // The URI is the scheme string resource, then the decoded separator, then the reader's
        // network address.
        val networkUri: Uri =
            Uri.parse(
                session.context.getString(R.string.networkreaderscheme) +
                    (separator[0] as String).intern() + reader.networkAddress()
            )
        return netController.openNetworkReaderSynchronous(networkUri)
    }

    /**
     * The registry is taken before any connection work. A successful connect keeps it held until
     * finishSession releases it. Every other path after a successful acquire releases it at the
     * end.
     */
    private fun openAction(action: OpeningTriggerAction) {
        val reader = action.reader()
        val type = action.openingType()
        val prefix = arrayOfNulls<Any>(1)
        decodeString(
            28 - ExpandableListView.getPackedPositionGroup(0L),
            237 - (Process.myPid() shr 22),
            View.resolveSizeAndState(0, 0, 0).toChar(),
            prefix
        )
        val suffix = arrayOfNulls<Any>(1)
        decodeString(
            -16777203 - Color.rgb(0, 0, 0),
            265 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
            (AudioTrack.getMinVolume().compareTo(0.0f) + 44519).toChar(),
            suffix
        )
        logger.debug((prefix[0] as String).intern() + action.action() + (suffix[0] as String).intern() + type)
        // A failed acquire returns before the release below, because this controller does not hold
        // the registry; listeners get BUSY.
        if (!registry().tryAcquire(this)) {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                54 - (ViewConfiguration.getTouchSlop() shr 8),
                279 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L),
                TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f).toChar(),
                out
            )
            logger.warn((out[0] as String).intern())
            onReaderConnectionFailed(reader, type, OpeningStatus.BUSY)
            return
        }
        // Opens only when the connection is free and the configuration's predicate accepts BLE for
        // this reader and type. Otherwise control drops straight to the release.
        if (canOpenReader(reader) && getScanConfiguration().attemptBlePredicate().attemptBle(reader, type)) {
            // The configuration decides whether connecting pauses scanning; otherwise only an info
            // line is logged and scanning continues during the session.
            if (session.scanConfiguration.connectingToReaderStopsScanning()) {
                session.scanManager.pause()
            } else {
                val out = arrayOfNulls<Any>(1)
                decodeString(
                    Color.green(0) + 52,
                    332 - TextUtils.getOffsetBefore("", 0),
                    (37711 - TextUtils.getOffsetBefore("", 0)).toChar(),
                    out
                )
                logger.info((out[0] as String).intern())
            }
            // The new report is in place before connect, so callbacks raised during connection
            // record into this session's report.
            sessionReport = BleSessionReport(action)
            val connection = sessionFactory.createSession(getScanConfiguration().getReaderConnectionParams(), this, eventSink, adapterProvider)
            val gatt = session.connection
            if (gatt.connect(reader, connection)) {
                // pendingTrigger and the statistics events are set only when connect succeeds, and
                // the method returns while still holding the registry.
                pendingTrigger = action
                val reporter = session.sessionReporter
                reporter.eventLog.record(StatisticEvents.Type.OPENING_STARTED)
                reporter.eventLog.record(StatisticEvents.Type.CONNECTION_STARTED)
                onReaderConnectionOpened(reader, type)
                return
            }
            // After a failed connect, scanning is restarted, since it may have been paused above,
            // and the registry is then released.
            startScanning()
        }
        BleSessionRegistry.release(registry(), this)
    }

    /**
     * Does nothing while the scan manager is already running, so repeated start requests do not
     * reset the timestamp or the state.
     */
    private fun startScanAsync(controller: BleScanController) {
        if (!controller.isScanning()) {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                31 - Color.red(0),
                691 - Process.getElapsedCpuTime().compareTo(0L),
                (TypedValue.complexToFloat(0).compareTo(0.0f) + 22518).toChar(),
                out
            )
            controller.logger.info((out[0] as String).intern())
            controller.lastSessionStartMs = SystemClock.elapsedRealtime()
            controller.session.scanManager.resetState()
        }
    }

    /**
     * Takes the controller explicitly and resets the scan state only while no connection is up.
     */
    private fun resumeScan(controller: BleScanController) {
        if (!controller.session.connection.isConnected()) {
            controller.session.scanManager.resetState()
        }
    }

    /**
     * If the registry is not held by this controller, teardown runs now. Otherwise the stop is
     * parked and finishSession repeats it once the session ends.
     */
    private fun stopAsync(controller: BleScanController, callback: StopCallback?) {
        if (!registry().isHeldBy(controller)) {
            // Teardown order: stop the scan manager, mark the session stopped so onResult and
            // canScan refuse further work, destroy the trigger, drop scheduled tasks, disconnect,
            // then clear and release the reader list.
            controller.session.scanManager.stop()
            val out = arrayOfNulls<Any>(1)
            decodeString(
                32 - TextUtils.indexOf("", '0'),
                AudioTrack.getMinVolume().compareTo(0.0f) + 789,
                Color.green(0).toChar(),
                out
            )
            controller.logger.info((out[0] as String).intern())
            val scanner: ScanSession = controller.session
            scanner.markStopped()
            scanner.openingTrigger.destroy()
            scanner.scanManager.unscheduleTasks()
            scanner.connection.disconnect()
            scanner.readerScanner.clear()
            scanner.readerScanner.release()
            // Clears the reader list that startScanner handed to the status holder.
            controller.statusListener.value = null
            val pending = controller.pendingCallback
            controller.stopPending = false
            controller.pendingCallback = null
            // When a deferred callback exists, it is invoked instead of the current one, and the
            // current callback is not called at all.
            if (pending != null) {
                pending.invoke()
            } else {
                callback?.invoke()
            }
            // The suspension is lifted last; by then isStopped already makes onResult reject
            // results.
            controller.session.scanManager.setSuspended(false)
        } else {
            val out = arrayOfNulls<Any>(1)
            decodeString(
                68 - (ViewConfiguration.getPressedStateDuration() shr 16),
                721 - (KeyEvent.getMaxKeyCode() shr 16),
                (ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 28169).toChar(),
                out
            )
            controller.logger.debug((out[0] as String).intern())
            // Only the latest callback is kept; an earlier deferred callback is replaced.
            controller.stopPending = true
            controller.pendingCallback = callback
        }
    }

    /**
     * Posts to the EventBus of the session's context, so it needs an initialized session.
     */
    private fun notifyEvent(event: Any) {
        EventBus.getInstance(session.context).post(event)
    }

    /**
     * The release runs first so that the stop below sees a registry not held by this controller
     * and tears down instead of deferring again.
     */
    private fun finishSession() {
        BleSessionRegistry.release(registry(), this)
        if (stopPending) {
            stop()
            return
        }
        startScanning()
    }

    /**
     * Builds the session parts in order: the auto-connect GATT with this controller as its
     * listener, the root trigger created with the controller, the reader list, the reporter
     * wrapping the statistics recorder, and the BLE scan session, whose receiver is registered
     * before the ScanSession is assigned.
     */
    private fun startScanner(
        controller: BleScanController,
        context: Context,
        scanConfiguration: ScanConfiguration
    ) {
        val sessionConfig: SessionConfig = SessionConfig()
        val gatt: AutoConnectGatt =
            AutoConnectGatt(
                context,
                controller.eventSink,
                scanConfiguration.lockServiceCodeUuids(),
                controller,
                scanConfiguration.getReaderConnectionParams(),
                sessionConfig.connectionMode()
            )
        // The trigger is created with the controller before controller.session is assigned at the
        // end of this method.
        scanConfiguration.getRootOpeningTrigger()
            .create(controller)
        val scanner: ReaderFactory = controller.createScanner(scanConfiguration, controller.eventSink, scanConfiguration.getReaderScanningParams().getSignalFilterCreator())
        val triggerMediator: OpeningTriggerMediator = scanConfiguration.getRootOpeningTrigger()
        val recorder: StatisticsRecorder = statistics()
        val messageChannel: SessionReporter = SessionReporter(recorder)
        val sessionManager: BleConnectionManager = BleScanSession(context, controller.eventSink, controller, scanConfiguration)
        sessionManager.registerReceiver()
        controller.session =
            ScanSession(
                sessionConfig,
                context,
                scanner,
                triggerMediator,
                messageChannel,
                scanConfiguration,
                sessionManager,
                gatt
            )
        val firstAction = arrayOfNulls<Any>(1)
        decodeString(
            94 - Color.alpha(0),
            517 - TextUtils.indexOf("", ""),
            (Process.getElapsedCpuTime().compareTo(0L) + 20595).toChar(),
            firstAction
        )
        val filter: IntentFilter = IntentFilter((firstAction[0] as String).intern())
        val secondAction = arrayOfNulls<Any>(1)
        decodeString(
            48 - View.resolveSize(0, 0),
            611 - View.resolveSize(0, 0),
            View.combineMeasuredStates(0, 0).toChar(),
            secondAction
        )
        filter.addAction((secondAction[0] as String).intern())
        // Hands the new reader list to the shared status holder; stopAsync resets it to null.
        controller.statusListener.value = controller.session.readerScanner
        val out = arrayOfNulls<Any>(1)
        decodeString(
            (KeyEvent.getMaxKeyCode() shr 16) + 31,
            660 - ViewConfiguration.getScrollFriction().compareTo(0.0f),
            ((Process.myTid() shr 22) + 4862).toChar(),
            out
        )
        controller.logger.info((out[0] as String).intern())
    }

    /**
     * Passes the controller for two separate constructor parameters of ReaderFactory, next to the
     * configuration, scheduler and signal filter creator.
     */
    private fun createScanner(
        configuration: ScanConfiguration,
        scheduler: TaskScheduler,
        filterCreator: SignalFilterCreator
    ): ReaderFactory {
        return ReaderFactory(configuration, scheduler, this, this, filterCreator)
    }

    /**
     * Holds everything that one setUp builds. stopped only goes from false to true through
     * markStopped, and a new setUp creates a new instance with stopped false. Since this is a data
     * class, stopped also takes part in equals and hashCode.
     */
    data class ScanSession(
        private val sessionConfig: SessionConfig,
        val context: Context,
        val readerScanner: ReaderFactory,
        val openingTrigger: OpeningTriggerMediator,
        val sessionReporter: SessionReporter,
        val scanConfiguration: ScanConfiguration,
        val scanManager: BleConnectionManager,
        val connection: GattConnection,
        private var stopped: Boolean = false
    ) {
        fun isStopped(): Boolean = stopped

        fun markStopped() {
            stopped = true
        }
    }

    /**
     * Static state shared by every controller instance; it is filled once when the class is
     * initialized.
     */
    companion object {
        private var nameBytes: ByteArray? = null
        private lateinit var encodedChars: CharArray
        private var decodeKey: Long = 0

        init {
            nameBytes = byteArrayOf()
            initStringTable()
        }

        /**
         * With empty nameBytes, encodedChars becomes an empty array and the method returns early.
         * Otherwise 822 chars are read from a byte buffer and decodeKey is set.
         */
        private fun initStringTable() {
            if (nameBytes!!.isEmpty()) {
                encodedChars = CharArray(0)
                return
            }
            val chars = CharArray(822)
            ByteBuffer.wrap("".toByteArray(charset(""))).asCharBuffer().get(chars, 0, 822)
            encodedChars = chars
            decodeKey = 2486046804748392719L
        }

        private fun mobileKeys(): MobileKeys = MobileKeysApi.getInstance().getMobileKeys()

        /**
         * Gets the registry by invoking a no-argument method reflectively on the MobileKeys
         * instance. The Method is cached under a fixed key, and errors are unwrapped to their
         * cause.
         */
        private fun registry(): BleSessionRegistry {
            val keys = mobileKeys()
            return try {
                val methods = ReflectionCache.methods as MutableMap<Any?, Any?>
                var method = methods[591161422]
                if (method == null) {
                    method = (ReflectionCache.loadClass(
                        -16777171 - Color.rgb(0, 0, 0),
                        (TextUtils.getOffsetAfter("", 0) + 38409).toChar(),
                        43 - KeyEvent.getModifierMetaStateMask().toByte()
                    ) as Class<*>).getMethod("")
                    methods[591161422] = method
                }
                (method as Method).invoke(keys) as BleSessionRegistry
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Assumes the MobileKeys instance also implements StatisticsProvider; otherwise the cast
         * throws ClassCastException.
         */
        private fun statistics(): StatisticsRecorder {
            return (mobileKeys() as StatisticsProvider).getStatisticsRecorder()
        }

        /**
         * Writes an empty string when the table is empty. Otherwise each input char at
         * encodedChars[offset + position] is passed through one reflective static method, then
         * combined with position, decodeKey and key by a second. offset + length must stay within
         * encodedChars, or the read throws.
         */
        private fun decodeString(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            if (encodedChars.isEmpty()) {
                out[0] = ""
                return
            }
            val index = CharIndex()
            val values = LongArray(length)
            index.index = 0
            // The index is advanced only by the reflective call that receives index twice, so the
            // loop ends only if that method moves index.index forward.
            while (index.index < length) {
                val position = index.index
                val symbol = encodedChars[offset + position]
                val methods = ReflectionCache.methods as MutableMap<Any?, Any?>
                val mixed = try {
                    var method = methods[-1082056856]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getScrollBarSize() shr 8) + 1908,
                            View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 20
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        methods[-1082056856] = method
                    }
                    (method as Method).invoke(null, symbol.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val current = index.index.toLong()
                values[position] = try {
                    var method = methods[1116823229]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            472 - View.MeasureSpec.makeMeasureSpec(0, 0),
                            TextUtils.indexOf("", "", 0).toChar(),
                            AudioTrack.getMaxVolume().compareTo(0.0f) + 52
                        ) as Class<*>
                        method = owner.getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        methods[1116823229] = method
                    }
                    (method as Method).invoke(null, mixed, current, decodeKey, key.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    var method = methods[-1046026790]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            Gravity.getAbsoluteGravity(0, 0) + 2027,
                            (59587 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                            21 - Process.getElapsedCpuTime().compareTo(0L)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods[-1046026790] = method
                    }
                    (method as Method).invoke(null, index, index)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The second pass keeps the low 16 bits of each Long value as a char and advances
            // through the same reflective method.
            val chars = CharArray(length)
            index.index = 0
            while (index.index < length) {
                val position = index.index
                chars[position] = values[position].toInt().toChar()
                try {
                    val methods = ReflectionCache.methods as MutableMap<Any?, Any?>
                    var method = methods[-1046026790]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            2027 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                            (59587 - MotionEvent.axisFromString("")).toChar(),
                            20 - (ViewConfiguration.getTouchSlop() shr 8)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods[-1046026790] = method
                    }
                    (method as Method).invoke(null, index, index)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            out[0] = String(chars)
        }

        /**
         * Builds a byte array of size 1 - third * 3 whose first byte is 110 - second * 3; each
         * later byte subtracts the next source byte. With third = 0, size and last give a single
         * byte, so the loop returns before reading source.
         */
        private fun decodeName(first: Byte, second: Int, third: Short, out: Array<Any?>) {
            var position = first * 4 + 4
            val source = nameBytes
            val size = 1 - third * 3
            var value = 110 - second * 3
            val result = ByteArray(size)
            val last = size - 1
            var index: Int
            if (source == null) {
                var next = position
                next++
                index = 0
                value = -position + value
                position = next
            } else {
                index = 0
            }
            while (true) {
                result[index] = value.toByte()
                if (index == last) {
                    // The String(byte[], int) constructor makes each char from the high byte
                    // argument, here 0, and the byte's low 8 bits.
                    out[0] = java.lang.String(result, 0).toString()
                    return
                }
                index++
                val delta = source!![position]
                position++
                value = -delta + value
            }
        }
    }
}
