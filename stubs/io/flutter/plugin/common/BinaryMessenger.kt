// Stand-in for the Flutter engine's messenger, which no registry serves: it routes a call sent on a
// channel name to the handler set under that name, as the engine does between Dart and the plugin.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Flutter's messenger takes byte-level BinaryMessageHandlers, not MethodCallHandlers.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers the call as Dart would; with no handler on the channel, the result hears notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
