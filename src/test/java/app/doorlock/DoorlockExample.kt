package app.doorlock

import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.tsm.TsmStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Flutter's part: brings the program up through its start, sends the six method calls as Dart would and
 * prints every invokeMethod that comes back. Not a test (it asserts nothing, and `mvn -B test` leaves it out):
 * README's "Start" command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class DoorlockExample {

    @Test
    fun run() {
        val tsm = TsmStandIn().apply { addInvitation(INVITATION, 7, 1) }
        DartSide.useTsm(RuntimeEnvironment.getApplication(), tsm.url())
        val dart = DartSide(RuntimeEnvironment.getApplication())
        send(dart, "is_start_sdk", mapOf("for_setup" to "true"))
        send(dart, "is_start_sdk", mapOf("for_scan" to "true"))
        send(dart, "is_start_sdk", emptyMap())
        send(dart, "setup_assaabloy", mapOf("invitation_id" to ""))
        send(dart, "setup_assaabloy", mapOf("invitation_id" to "ZZZZ-UNKNOWN"))
        send(dart, "setup_assaabloy", mapOf("invitation_id" to INVITATION))
        send(dart, "setup_assaabloy_finish")
        send(dart, "open_assaabloy")
        send(dart, "stop_assaabloy")
        send(dart, "unregister_assaabloy")
        println("   keys after unregister: ${MobileKeysApi.getInstance().mobileKeys.listMobileKeys().map { it.cardNumber }}")
        println("TSM stand-in served: ${tsm.requests()}")
        tsm.close()
    }

    private fun send(dart: DartSide, method: String, arguments: Map<String, String>? = null) {
        println("-> $method ${arguments.orEmpty()}")
        val before = dart.invoked.size
        try {
            dart.call(method, arguments) { reply -> println("   reply: ${describe(reply)}") }
            settle(dart)
        } catch (e: Exception) {
            println("   $method threw $e (${e.cause?.message})")
        }
        dart.invoked.drop(before).forEach { (name, argument) -> println("<- invokeMethod $name: $argument") }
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

    private fun describe(reply: Any?): String = when {
        reply == null -> "not implemented"
        (reply as List<*>).size == 1 -> "success ${reply[0]}"
        else -> "error ${reply[0]}: ${reply[1]}"
    }

    private companion object {
        const val INVITATION = "AAAA-BBBB-CCCC-DDDD"
    }
}
