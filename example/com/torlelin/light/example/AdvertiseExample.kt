/*
 * Drives the plugin the way an app would, under Robolectric: it enables the shadow Bluetooth
 * adapter, attaches the plugin to a stub messenger, and sends each space-separated payload from
 * the payloads property as an advertise call on bluetoothLe. After each send it runs the main
 * looper and prints the requests RecordingAdvertiser has recorded since the last print. It ends by
 * waiting for the stop of the last started set and printing how long after that start it came.
 */
package com.torlelin.light.example

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.torlelin.light.BluetoothLeAdvPlugin
import com.torlelin.light.example.RecordingAdvertiser.Companion.awaitRequest
import com.torlelin.light.example.RecordingAdvertiser.Companion.requests
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Plays the Flutter engine and the app's Dart code around the plugin, with Robolectric as Android:
 * mvn -q test -Dtest=AdvertiseExample -Dpayloads="1,2,3 255,256,-1"
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAdvertiser::class])
class AdvertiseExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's adapter starts off, and with it off BluetoothOffTest expects an enable
        // request and no advertising.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val messenger = BinaryMessenger()
        BluetoothLeAdvPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))

        // Counts the requests already printed, so each printRequests call prints only the new tail
        // of the shared list.
        var printed = 0
        fun printRequests() = requests.drop(printed).forEach { request ->
            val set = requests.first { it.callback === request.callback }.bytes.contentToString()
            println("advertiser: ${request.method}, manufacturer 78 bytes $set" +
                (request.parameters?.let { ", scannable ${it.isScannable}, duration ${request.duration}, $it" } ?: ""))
            printed++
        }
        // For "1,2,3 255,256,-1" this gives two payloads, [1, 2, 3] and [255, 256, -1]; an entry
        // that is not an integer makes toInt throw.
        for (payload in System.getProperty("payloads", "1,2,3").trim().split(Regex("\\s+"))) {
            val values = ArrayList(payload.split(",").map { it.trim().toInt() })
            println("Dart sends $values on bluetoothLe")
            messenger.send("bluetoothLe", MethodCall("advertise", values), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun notImplemented() = println("no handler on bluetoothLe")
            })
            Thread.sleep(500) // a moment apart, in which the worker advertises and Android reports the start
            shadowOf(Looper.getMainLooper()).idle()
            printRequests()
        }
        val last = requests.lastOrNull { it.method == "startAdvertisingSet" } ?: return
        // Fails with a NullPointerException if no matching stop is recorded within six seconds.
        val stop = awaitRequest(6000) { it.method == "stopAdvertisingSet" && it.callback === last.callback }!!
        println("${stop.at - last.at} ms after the last start:")
        printRequests()
    }
}
