/*
 * Intercepts BluetoothLeAdvertiser under Robolectric: each of the four start and stop methods
 * builds a Request and hands it to passOn, which appends it to the shared requests list and then
 * calls the framework method through Shadow.directlyOn, so Android's own callbacks still reach the
 * plugin. Tests read that list directly or poll it with await and awaitRequest, which run the main
 * looper between checks. The list lives in the companion, so it outlasts any one advertiser and is
 * emptied only by callers.
 */
package com.torlelin.light.example

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric shadow of Android's Bluetooth LE advertiser: records what the plugin asks it to do, then
 * passes each call on to Android's own advertiser so that the plugin's callbacks run.
 */
@Implements(BluetoothLeAdvertiser::class)
class RecordingAdvertiser {
    /**
     * One recorded call; callback identity ties a stop to the start it ends, and data, parameters
     * and duration are only filled for starts.
     */
    data class Request(
        val method: String,
        val callback: Any?,
        val data: AdvertiseData? = null,
        val parameters: AdvertisingSetParameters? = null,
        val duration: Int = 0,
    ) {
        /**
         * Stamped when the Request is built, just before the framework call, which lets callers
         * measure the gap between a start and its stop.
         */
        val at = System.currentTimeMillis()

        /** The manufacturer data under the plugin's id, 78. */
        val bytes: ByteArray? get() = data?.manufacturerSpecificData?.get(78)
    }

    /**
     * Robolectric injects the advertiser this shadow stands in for; passOn needs it to reach
     * Android's own code.
     */
    @RealObject
    lateinit var advertiser: BluetoothLeAdvertiser

    /**
     * The signature must match the framework method exactly, or Robolectric would not route the
     * call here.
     */
    @Implementation
    fun startAdvertisingSet(
        parameters: AdvertisingSetParameters, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
        periodicParameters: PeriodicAdvertisingParameters?, periodicData: AdvertiseData?,
        duration: Int, maxExtendedAdvertisingEvents: Int, callback: AdvertisingSetCallback,
    ) = passOn(Request("startAdvertisingSet", callback, advertiseData, parameters, duration), parameters, advertiseData,
        scanResponse, periodicParameters, periodicData, duration, maxExtendedAdvertisingEvents, callback)

    @Implementation
    fun stopAdvertisingSet(callback: AdvertisingSetCallback) = passOn(Request("stopAdvertisingSet", callback), callback)

    @Implementation
    fun startAdvertising(settings: AdvertiseSettings, advertiseData: AdvertiseData?, scanResponse: AdvertiseData?,
                         callback: AdvertiseCallback) =
        passOn(Request("startAdvertising", callback, advertiseData), settings, advertiseData, scanResponse, callback)

    @Implementation
    fun stopAdvertising(callback: AdvertiseCallback) = passOn(Request("stopAdvertising", callback), callback)

    /** Records [request], then calls Android's own method of that name with [args]. */
    private fun passOn(request: Request, vararg args: Any?) {
        // Recorded before the framework call, so a start is listed even if that call then throws.
        requests.add(request)
        // Reflects on this shadow's own method of the same name and argument count to get exact
        // parameter types; the shadow signatures mirror Android's, so directlyOn finds the
        // matching framework method. Names differ among the four, so the lookup is unambiguous.
        val types = javaClass.methods.first { it.name == request.method && it.parameterCount == args.size }.parameterTypes
        @Suppress("UNCHECKED_CAST")
        Shadow.directlyOn<Unit, BluetoothLeAdvertiser>(advertiser, BluetoothLeAdvertiser::class.java, request.method,
            *Array(args.size) { ClassParameter(types[it] as Class<Any?>, args[it]) })
    }

    companion object {
        /** Every request, in the order the plugin made them. */
        val requests = CopyOnWriteArrayList<Request>()

        /** Waits up to [millis] for [value] to give something, running the main looper. */
        fun <T : Any> await(millis: Long = 3000, value: () -> T?): T? {
            // The default of 3000 ms allows about 150 rounds of idle, check and 20 ms sleep.
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                // Runs callbacks posted to the main thread, such as start reports, before each
                // check.
                shadowOf(Looper.getMainLooper()).idle()
                value()?.let { return it }
                Thread.sleep(20)
            }
            // Null on timeout, so callers either assert null or fail at !!.
            return null
        }

        /** Waits for the first request that [match] picks. */
        fun awaitRequest(millis: Long = 3000, match: (Request) -> Boolean) = await(millis) { requests.firstOrNull(match) }
    }
}
