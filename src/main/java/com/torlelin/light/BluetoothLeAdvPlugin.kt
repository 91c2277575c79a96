/*
 * Exposes the advertising handler to Flutter on the bluetoothLe method channel. The channel is set
 * up either through the older registrar entry point or when the plugin attaches to an engine, and
 * the handler is unhooked on detach.
 */
package com.torlelin.light

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** BluetoothLeAdvPlugin */
class BluetoothLeAdvPlugin : FlutterPlugin {

  private var channel: MethodChannel? = null
  private val CHANNEL_NAME = "bluetoothLe"

  companion object {
    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      val plugin = BluetoothLeAdvPlugin()
      plugin.setupChannel(registrar.messenger(), registrar.context())
    }
  }

  /**
   * Each call creates a new handler, which also starts its own worker loop.
   */
  private fun setupChannel(messenger: BinaryMessenger, context: Context) {
    channel = MethodChannel(messenger, CHANNEL_NAME)
    val handler = BleMethodCallHandlerImpl(context)
    channel!!.setMethodCallHandler(handler)
  }

  /**
   * Expects a prior setupChannel; if channel is already null, the !! throws.
   */
  private fun teardownChannel() {
    channel!!.setMethodCallHandler(null)
    channel = null
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    setupChannel(binding.getBinaryMessenger(), binding.getApplicationContext())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    teardownChannel()
  }
}
