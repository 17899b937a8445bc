package app.doorlock

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.assaabloy.mobilekeys.api.internal.commands.InternalEnvironment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.robolectric.Shadows.shadowOf

/** The Dart side of the engine: attaches the start, sends method calls on its channel and keeps what comes back. */
class DartSide(context: Context) : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler?>()
    val invoked = ArrayList<Pair<String, Any?>>()

    init {
        DoorlockPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, this))
    }

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        val call = message as MethodCall
        invoked.add(call.method to call.arguments)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        handlers[channel] = handler
    }

    /** Sends a call as Dart's invokeMethod does, lets the main thread run, and gives the reply (null if none came). */
    fun call(method: String, arguments: Map<String, String>? = null, onReply: (Any?) -> Unit = {}) {
        handlers.getValue(CHANNEL)!!.onMessage(MethodCall(method, arguments), onReply)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val CHANNEL = "doorlock/assaabloy"

        /** The app's setting that points the SDK at a TSM: its URL and pin in the manifest meta-data. */
        fun useTsm(context: Context, url: String) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
            info.metaData = (info.metaData ?: Bundle()).apply {
                putString(InternalEnvironment.TSM_URL, url)
                putString(InternalEnvironment.TSM_PIN, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
            }
        }
    }
}
