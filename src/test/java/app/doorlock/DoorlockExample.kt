package app.doorlock

import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.tsm.TsmStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.BleReaderStandIn
import standin.reader.SeosReaderResponder
import java.nio.ByteBuffer

/**
 * Plays Flutter's part: brings the program up through its start, sends the six method calls as Dart would and
 * prints every invokeMethod that comes back. Android's part (Bluetooth, the scan service) and two door readers stand
 * around it: one expects the key that setup provisions, the other another key. Not a test (it asserts nothing, and
 * `mvn -B test` leaves it out): README's "Start" command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class DoorlockExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val tsm = TsmStandIn().apply { addInvitation(INVITATION, CARD_ID, LOCK_SERVICE_CODE) }
        DartSide.useTsm(app, tsm.url())
        android = ReaderSide(app)
        val dart = DartSide(app)
        send(dart, "is_start_sdk", mapOf("for_setup" to "true"))
        send(dart, "is_start_sdk", mapOf("for_scan" to "true"))
        send(dart, "is_start_sdk", emptyMap())
        send(dart, "setup_assaabloy", mapOf("invitation_id" to ""))
        send(dart, "setup_assaabloy", mapOf("invitation_id" to "ZZZZ-UNKNOWN"))
        send(dart, "setup_assaabloy", mapOf("invitation_id" to INVITATION))
        send(dart, "setup_assaabloy_finish")
        send(dart, "open_assaabloy")
        holdAt("the front door, which expects the key", reader("Front door", CARD_ID), dart)
        send(dart, "open_assaabloy")
        holdAt("the back door, which expects another key", reader("Back door", CARD_ID + 1), dart)
        send(dart, "stop_assaabloy")
        send(dart, "unregister_assaabloy")
        println("   keys after unregister: ${MobileKeysApi.getInstance().mobileKeys.listMobileKeys().map { it.cardNumber }}")
        println("TSM stand-in served: ${tsm.requests()}")
        tsm.close()
    }

    private lateinit var android: ReaderSide

    private fun send(dart: DartSide, method: String, arguments: Map<String, String>? = null) {
        println("-> $method ${arguments.orEmpty()}")
        val before = dart.invoked.size
        try {
            dart.call(method, arguments) { reply -> println("   reply: ${describe(reply)}") }
            settle(dart)
        } catch (e: Exception) {
            println("   $method threw $e (${e.cause?.message})")
        }
        report(dart, before)
    }

    /** The TSM jobs answer from a worker thread: lets the main thread run until nothing more comes for a while. */
    private fun settle(dart: DartSide) {
        val end = System.currentTimeMillis() + 10_000
        var seen = dart.invoked.size
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            if (dart.invoked.size != seen) {
                seen = dart.invoked.size
                quietSince = System.currentTimeMillis()
            }
        }
    }

    /** A reader at the lock of the provisioned key that expects the key of [cardId] (the TSM stand-in's OID of it). */
    private fun reader(name: String, cardId: Int) = BleReaderStandIn("00:11:22:33:44:%02X".format(cardId % 256), name,
        LOCK_SERVICE_CODE).apply {
        responder = SeosReaderResponder(Oid(ByteBuffer.allocate(6).put(byteArrayOf(0x2B, 0x06)).putInt(cardId).array()),
            "$cardId|$LOCK_SERVICE_CODE")
    }

    private fun holdAt(where: String, door: BleReaderStandIn, dart: DartSide) {
        if (!android.isServiceRunning()) return
        println("   (the phone is held at $where)")
        val before = dart.invoked.size
        android.holdAt(door, dart)
        report(dart, before)
    }

    private fun report(dart: DartSide, before: Int) {
        dart.invoked.drop(before).forEach { (name, argument) -> println("<- invokeMethod $name: $argument") }
        android.runServices { println("   (android) $it") }
    }

    private fun describe(reply: Any?): String = when {
        reply == null -> "not implemented"
        (reply as List<*>).size == 1 -> "success ${reply[0]}"
        else -> "error ${reply[0]}: ${reply[1]}"
    }

    private companion object {
        const val INVITATION = "AAAA-BBBB-CCCC-DDDD"
        // the key that the invitation provisions: its card id and the lock service code of its locks
        const val CARD_ID = 7
        const val LOCK_SERVICE_CODE = 1
    }
}
