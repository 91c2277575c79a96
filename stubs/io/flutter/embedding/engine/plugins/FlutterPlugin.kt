// Stand-in for the Flutter engine's embedding API, which no registry serves: only what the plugin calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plugin when it attaches it. */
    class FlutterPluginBinding(private val applicationContext: Context, private val binaryMessenger: BinaryMessenger) {
        fun getApplicationContext(): Context = applicationContext
        fun getBinaryMessenger(): BinaryMessenger = binaryMessenger
    }
}
