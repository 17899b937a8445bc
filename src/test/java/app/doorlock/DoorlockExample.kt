package app.doorlock

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays Flutter's part: brings the program up through its start, sends the six method calls as Dart would and
 * prints every invokeMethod that comes back. Not a test (it asserts nothing, and `mvn -B test` leaves it out):
 * README's "Start" command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class DoorlockExample {

    @Test
    fun run() {
        val dart = DartSide(RuntimeEnvironment.getApplication())
        send(dart, "is_start_sdk", mapOf("for_setup" to "true"))
        send(dart, "is_start_sdk", mapOf("for_scan" to "true"))
        send(dart, "is_start_sdk", emptyMap())
        send(dart, "setup_assaabloy", mapOf("invitation_id" to ""))
        send(dart, "setup_assaabloy", mapOf("invitation_id" to "AAAA-BBBB-CCCC-DDDD"))
        send(dart, "setup_assaabloy_finish")
        send(dart, "open_assaabloy")
        send(dart, "stop_assaabloy")
        send(dart, "unregister_assaabloy")
    }

    private fun send(dart: DartSide, method: String, arguments: Map<String, String>? = null) {
        println("-> $method ${arguments.orEmpty()}")
        val before = dart.invoked.size
        try {
            dart.call(method, arguments) { reply -> println("   reply: ${describe(reply)}") }
        } catch (e: Exception) {
            println("   $method threw $e (${e.cause?.message})")
        }
        dart.invoked.drop(before).forEach { (name, argument) -> println("<- invokeMethod $name: $argument") }
    }

    private fun describe(reply: Any?): String = when {
        reply == null -> "not implemented"
        (reply as List<*>).size == 1 -> "success ${reply[0]}"
        else -> "error ${reply[0]}: ${reply[1]}"
    }
}
