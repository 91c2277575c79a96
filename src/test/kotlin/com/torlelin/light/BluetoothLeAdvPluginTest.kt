/*
 * Exercises the plugin through the path Dart uses: each test attaches it to a fresh stub
 * messenger, sends advertise calls on bluetoothLe and inspects what RecordingAdvertiser recorded,
 * with replies collecting what came back on the channel. setUp enables the adapter and clears the
 * shared request list, but workers from earlier tests can still add to it, so requests are matched
 * by their manufacturer bytes or by callback identity rather than by position. The last two tests
 * call BleMethodCallHandlerImpl directly to check how AdvertiseSettings become advertising-set
 * parameters and how set callbacks reach an AdvertiseCallback.
 */
package com.torlelin.light

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertiseSettings.*
import android.bluetooth.le.AdvertisingSetCallback
import android.content.Context
import android.os.Build
import com.torlelin.light.example.RecordingAdvertiser
import com.torlelin.light.example.RecordingAdvertiser.Companion.await
import com.torlelin.light.example.RecordingAdvertiser.Companion.awaitRequest
import com.torlelin.light.example.RecordingAdvertiser.Companion.requests
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Workers of earlier tests keep polling the shared task slot: each test looks for its own payload. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAdvertiser::class])
class BluetoothLeAdvPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding get() = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * In arrival order: null for each success, the string "notImplemented" when no handler took
     * the call.
     */
    private val replies = ArrayList<Any?>()

    @Before
    fun setUp() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // Clearing does not stop older workers from recording afterwards.
        requests.clear()
    }

    private fun send(vararg values: Int) = messenger.send("bluetoothLe", MethodCall("advertise", ArrayList(values.toList())),
        object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun notImplemented() { replies.add("notImplemented") }
        })

    /**
     * Matches on the method and the bytes under id 78, so a leftover request from another test
     * with other bytes is never picked.
     */
    private fun awaitStart(vararg bytes: Byte, method: String = "startAdvertisingSet") =
        awaitRequest { it.method == method && it.bytes.contentEquals(bytes) }

    /**
     * Index of the first stop with the very same callback object, or -1 if none, which falls
     * outside every range the tests check.
     */
    private fun stopOf(start: RecordingAdvertiser.Request) =
        requests.indexOfFirst { it.method.startsWith("stop") && it.callback === start.callback }

    @Test
    fun attachedPluginAdvertisesEachCallInPlaceOfThePrevious() {
        BluetoothLeAdvPlugin().onAttachedToEngine(binding)
        send(1, 255, 256)
        // 255 and 256 keep only their low byte, so the sent [1, 255, 256] is expected as bytes 1,
        // -1, 0.
        val first = awaitStart(1, -1, 0)!!
        val parameters = first.parameters!!
        assertTrue(parameters.isLegacy && parameters.isConnectable && parameters.isScannable)
        // The duration of 300 is in 10 ms units, as the table below uses, so 3 seconds.
        assertEquals(listOf(160, 1, 300), listOf(parameters.interval, parameters.txPowerLevel, first.duration))
        assertFalse(first.data!!.includeDeviceName)

        send(2)
        val second = awaitStart(2)!!
        // The first set's stop must be recorded after the first start and before the second one.
        assertTrue(stopOf(first) in requests.indexOf(first) until requests.indexOf(second))
        // One null reply per send, so exactly two.
        assertEquals(listOf(null, null), replies)
    }

    @Test
    fun detachedPluginNoLongerGetsCalls() {
        BluetoothLeAdvPlugin().apply { onAttachedToEngine(binding) }.onDetachedFromEngine(binding)
        send(3)
        // After detaching, the channel has no handler, so the stub messenger answers
        // notImplemented.
        assertEquals(listOf("notImplemented"), replies)
    }

    @Test
    fun onlyTheLatestPayloadIsAdvertised() {
        BluetoothLeAdvPlugin().onAttachedToEngine(binding)
        send(4)
        send(5)
        assertNotNull(awaitStart(5))
        // Sent back to back, 5 replaces 4 before any worker takes it, so 4 must never be recorded.
        assertNull(requests.firstOrNull { it.bytes.contentEquals(byteArrayOf(4)) })
    }

    @Test
    fun aStartThatThrowsLeavesTheWorkerRunning() {
        var uncaught: Throwable? = null
        // Captures any throwable escaping a worker thread, which would otherwise only be logged.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught = e }
        BluetoothLeAdvPlugin().onAttachedToEngine(binding)
        send(*IntArray(40)) // too large for legacy advertising
        // The start is still found because RecordingAdvertiser records before making the framework
        // call that may throw.
        assertNotNull(awaitStart(*ByteArray(40)))
        assertNull(await(500) { uncaught })
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun advertisingStopsFourSecondsAfterTheLastStart() {
        BluetoothLeAdvPlugin().onAttachedToEngine(binding)
        BleMethodCallHandlerImpl.startTaskTime = System.currentTimeMillis() // no early stop from an earlier test's worker
        send(6)
        val start = awaitStart(6)!!
        // Waits six seconds, beyond await's default three, since the stop is expected after four.
        val stop = awaitRequest(6000) { it.method == "stopAdvertisingSet" && it.callback === start.callback }!!
        assertTrue(stop.at - start.at >= 4000)
    }

    @Test
    fun beforeApi26TheOlderAdvertiseCallsAreUsed() {
        // API 25, one below the advertising-set calls of API 26.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            BluetoothLeAdvPlugin().onAttachedToEngine(binding)
            send(8)
            val start = awaitStart(8, method = "startAdvertising")!!
            // A stop with the same callback must appear before this start in the list.
            assertTrue(stopOf(start) in 0 until requests.indexOf(start))
        } finally {
            // Set back to VANILLA_ICE_CREAM so later tests in the same JVM take the
            // advertising-set path.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun registrarEntryAdvertisesCalls() {
        BluetoothLeAdvPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = messenger
            override fun context(): Context = app
        })
        send(9)
        assertNotNull(awaitStart(9))
    }

    @Test
    fun startOutcomeReachesTheAdvertiseCallback() {
        var started: AdvertiseSettings? = null
        var failure = 0
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) { started = settingsInEffect }
            override fun onStartFailure(errorCode: Int) { failure = errorCode }
        }
        BleMethodCallHandlerImpl(app).startAdvertising(BleMethodCallHandlerImpl.advertiseSettings, AdvertiseData.Builder().build(), null, callback)
        // assertSame: the callback must get the very settings object that was passed in.
        assertSame(BleMethodCallHandlerImpl.advertiseSettings, await { started })

        // Expects the set error TOO_MANY_ADVERTISERS to reach the AdvertiseCallback as
        // AdvertiseCallback's constant of that name.
        BleMethodCallHandlerImpl.wrapped!!.onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS)
        assertEquals(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS, failure)
    }

    @Test
    fun startAdvertisingTurnsSettingsIntoSetParameters() {
        val handler = BleMethodCallHandlerImpl(app)
        // mode, tx level, timeout in ms -> interval, dBm, duration in 10 ms units
        val cases = mapOf(
            listOf(ADVERTISE_MODE_LOW_POWER, ADVERTISE_TX_POWER_ULTRA_LOW, 0) to listOf(1600, -21, 0),
            listOf(ADVERTISE_MODE_BALANCED, ADVERTISE_TX_POWER_LOW, 5) to listOf(400, -15, 1),
            listOf(ADVERTISE_MODE_LOW_LATENCY, ADVERTISE_TX_POWER_MEDIUM, 25) to listOf(160, -7, 2),
        )
        for ((given, expected) in cases) {
            val settings = AdvertiseSettings.Builder().setAdvertiseMode(given[0]).setTxPowerLevel(given[1]).setTimeout(given[2]).build()
            handler.startAdvertising(settings, AdvertiseData.Builder().build(), null, object : AdvertiseCallback() {})
            // Nothing is awaited here, so this relies on the start being recorded before
            // startAdvertising returns.
            val start = requests.last { it.method == "startAdvertisingSet" }
            assertEquals(expected, listOf(start.parameters!!.interval, start.parameters!!.txPowerLevel, start.duration))
        }
    }
}
