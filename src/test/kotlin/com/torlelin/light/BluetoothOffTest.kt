/*
 * Checks the path taken with Bluetooth off: without enabling the adapter, an advertise call must
 * make the plugin start an ACTION_REQUEST_ENABLE activity carrying FLAG_ACTIVITY_NEW_TASK, and no
 * advertiser call may be recorded.
 */
package com.torlelin.light

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.torlelin.light.example.RecordingAdvertiser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Alone in its JVM: the request goes out through the context of the worker that takes the call. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAdvertiser::class])
class BluetoothOffTest {
    @Test
    fun bluetoothOffAsksTheUserToEnableIt() {
        val app = RuntimeEnvironment.getApplication() // Robolectric's Bluetooth starts off
        val messenger = BinaryMessenger()
        BluetoothLeAdvPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        messenger.send("bluetoothLe", MethodCall("advertise", arrayListOf(7)), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {}
        })
        // Polled because the activity is started from a worker; the !! fails after three seconds
        // without one.
        val intent = RecordingAdvertiser.await { shadowOf(app).nextStartedActivity }!!
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, intent.action)
        // Tests only that bit, so other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The shared list is not cleared here, so this holds only while no other test has recorded
        // in this JVM.
        assertTrue(RecordingAdvertiser.requests.isEmpty())
    }
}
