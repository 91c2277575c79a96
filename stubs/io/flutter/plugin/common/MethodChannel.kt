// Stand-in for the Flutter engine's method channel, which no registry serves: only what the plugin calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); this one lacks it.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
