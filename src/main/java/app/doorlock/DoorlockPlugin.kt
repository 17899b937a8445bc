package app.doorlock

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/** The start: Flutter attaches it to its engine, and it answers the channel "doorlock/assaabloy" with AssaAbloyWrapper. */
class DoorlockPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "doorlock/assaabloy")
        channel.setMethodCallHandler(AssaAbloyWrapper(binding.applicationContext, channel))
        this.channel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
