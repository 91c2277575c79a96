/*
 * Turns byte lists sent from Flutter into short BLE advertisements that carry the bytes as
 * manufacturer data. onMethodCall only stores the bytes in the shared taskBean and raises its
 * flag. A background loop started in init polls every 200 ms, calls startADV for each new payload,
 * and stops advertising once 4 s pass with no new start. startADV picks its path by API level:
 * from Android O it goes through startAdvertising and wrapOldCallback to an advertising set, and
 * below O it uses the older startAdvertising call. All state sits in the companion object, so
 * every handler instance shares it.
 */
package com.torlelin.light

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class BleMethodCallHandlerImpl(var context: Context) : MethodChannel.MethodCallHandler {
    companion object{
        var advertiseCallback: AdvertiseCallback? = null
        var blueManager: BluetoothManager? = null
        var bluetoothAdapter: BluetoothAdapter? = null
        var bluetoothLeAdvertiser: BluetoothLeAdvertiser? = null
        /**
         * Hand-off slot between the channel thread and the worker loop; it holds one payload, so a
         * newer call replaces an older one that was not yet taken.
         */
        data class TaskBean(@Volatile var isNewTask:Boolean,var dataS:ByteArray?)
        @JvmStatic
        var taskBean=TaskBean(false,null)
        /**
         * Time of the last start attempt; because it starts at 0, the first idle pass already
         * counts as past the 4 s window and issues a stop.
         */
        var startTaskTime:Long=0
        /**
         * Callback of the most recent advertising set on Android O and later; stopAdvertisingSet
         * is keyed by it, so both the worker and startADV end the previous set through it.
         */
        var wrapped:AdvertisingSetCallback?=null
        /**
         * Read by both start paths; in startAdvertising, low latency becomes interval 160, high
         * power becomes 1, and the 3000 ms timeout becomes 300 units.
         */
        val advertiseSettings = AdvertiseSettings.Builder().setConnectable(true).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setTimeout(3000).build()
    }

    /**
     * The !! calls throw if the device reports no Bluetooth adapter, so construction fails there.
     * Every construction also starts one more worker loop over the same shared state.
     */
    init {
        blueManager =  context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = blueManager!!.adapter
        bluetoothLeAdvertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
        // Only logs; known error codes get a readable message, and any other code is logged as a
        // number alone.
        advertiseCallback=object :AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                super.onStartSuccess(settingsInEffect)
                    Log.e("SUCCESS","adv success")
            }
            override fun onStartFailure(errorCode:Int) {
                super.onStartFailure(errorCode)
                Log.e("Tag","Advertise start failed: $errorCode")
                if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    Log.e("ContentValues","Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.")
                } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    Log.e("ContentValues","Failed to start advertising because no advertising instance is available.")
                } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                    Log.e("ContentValues","Failed to start advertising as the advertising is already started")
                } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                    Log.e("ContentValues","Operation failed due to an internal error")
                } else if(errorCode==AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    Log.e("ContentValues","This feature is not supported on this platform")
                }
            }
        }
        // Worker loop: starts pending advertising tasks and stops advertising 4 s after the last start
        thread(priority = Thread.MAX_PRIORITY){
            while(true){
                // The flag is cleared even when dataS was null, so a null payload is dropped
                // rather than retried.
                // It is cleared before dataS is read, so a call that comes during startADV is not lost,
                // and a start that throws is dropped so the loop keeps running.
                if (taskBean.isNewTask){
                    taskBean.isNewTask=false
                        val dataS = taskBean.dataS
                        if (dataS!=null){
                            try { startADV(dataS) }catch (e:Exception){}
                            startTaskTime=System.currentTimeMillis()
                        }
                }else{
                    try {
                        // Once 4000 ms have passed since startTaskTime, each idle pass (every 200
                        // ms) asks for a stop again; errors are swallowed so the loop never ends.
                        if (System.currentTimeMillis()-startTaskTime >=4000){
                            if (bluetoothLeAdvertiser!=null){
                                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                                    // On O and later only the set stored in wrapped can be
                                    // stopped; if no set was started, nothing is called.
                                    wrapped?.let { bluetoothLeAdvertiser!!.stopAdvertisingSet(it) }
                                }else{
                                    bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
                                }
                            }
                        }
                    }catch (e:Exception){}
                }
                Thread.sleep(200)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each Int keeps only its low 8 bits, so 255 becomes -1 and 256 becomes 0; an argument
        // that is not a list makes the cast throw.
        val array = call.arguments as ArrayList<Int>
        val data= ByteArray(array.size)
        Log.e("SIZE",data.size.toString())
        for (i in data.indices){
            data[i]=array[i].toByte()
        }
        // dataS is written before the volatile isNewTask, so a worker that sees the flag also sees
        // this array. The reply is sent before advertising starts, so success only means the
        // payload was queued.
        taskBean.dataS=data
        taskBean.isNewTask=true
        result.success(null)
    }

    /**
     * Runs on the worker thread. With Bluetooth off it opens the system enable prompt and drops
     * this payload; the flag is already cleared, so the payload is not retried when Bluetooth
     * comes on.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun startADV(data: ByteArray){
        //判断蓝牙是否已经打开
        if (!(bluetoothAdapter!!.isEnabled)) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Starting an activity from a non-Activity context, such as the application context
            // the plugin passes in, needs this flag.
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return
        }

        //BluetoothLeAdvertiser被清空重新获取实例
        if (blueManager==null || bluetoothAdapter==null || bluetoothLeAdvertiser==null){
            blueManager =  context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter= blueManager!!.adapter
            bluetoothLeAdvertiser=bluetoothAdapter!!.bluetoothLeAdvertiser
        }
        Log.e("SUCCESS", "OKKKKKKKKKKKKK" )
        //真正使其广播的方法，创建广播对象

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            {
                // Stopping the previous set first keeps at most one set owned through wrapped,
                // which the next start replaces.
                wrapped?.let {bluetoothLeAdvertiser!!.stopAdvertisingSet(it)}
                // The device name is left out so the legacy 31-byte packet holds only the
                // manufacturer data; both paths build the same AdvertiseData.
                startAdvertising(advertiseSettings, AdvertiseData.Builder().addManufacturerData(78,data).setIncludeDeviceName(false)
                    .build(),null,advertiseCallback)
            }else{
                // Stopping with the same callback first frees it for the start that follows.
                bluetoothLeAdvertiser!!.stopAdvertising(advertiseCallback)
                bluetoothLeAdvertiser!!.startAdvertising(advertiseSettings, AdvertiseData.Builder().addManufacturerData(78,data).setIncludeDeviceName(false).build(), null, advertiseCallback)
            }

    }

    /**
     * Builds AdvertisingSetParameters that mirror the given legacy settings, so the set acts like
     * a legacy connectable, scannable advertisement. A mode or power level not listed leaves the
     * builder's default in place.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun startAdvertising(settings: AdvertiseSettings, advertiseData: AdvertiseData?,
                         scanResponse: AdvertiseData?,
                         callback: AdvertiseCallback?) {
        require(callback != null) { "callback cannot be null" }
        val builder = AdvertisingSetParameters.Builder()
        builder.setLegacyMode(true)
        builder.setConnectable(true)
        builder.setScannable(true)
        if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
            builder.setInterval(1600)
        } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_BALANCED) {
            builder.setInterval(400)
        } else if (settings.mode == AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) {
            builder.setInterval(160)
        }
        if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW) {
            builder.setTxPowerLevel(-21)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_LOW) {
            builder.setTxPowerLevel(-15)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM) {
            builder.setTxPowerLevel(-7)
        } else if (settings.txPowerLevel == AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) {
            builder.setTxPowerLevel(1)
        }
        // Converts the timeout from milliseconds to units of 10 ms
        var timeoutMillis = settings.timeout
        // For example, 3000 gives 300, 5 gives 1 instead of 0, and zero or a negative value gives
        // 0.
        timeoutMillis = if (timeoutMillis > 0) {
            if (timeoutMillis < 1000 / 100) {
                1
            } else {
                timeoutMillis / (1000 / 100)
            }
        } else {
            0
        }
        // Stored before the start so the worker loop and the next startADV can stop this set
        // through it.
        wrapped = wrapOldCallback(callback, settings)
        // No scan response or periodic advertising is passed, and the last 0 sets no event limit,
        // so the set ends by its timeout or a stop call.
        bluetoothLeAdvertiser!!.startAdvertisingSet(builder.build(), advertiseData, null, null, null, timeoutMillis, 0, wrapped)
    }

    /**
     * Adapts an AdvertiseCallback to the set API: a successful start reports the given settings,
     * and any other status is passed on as the failure code, so the callback's error messages
     * apply to both paths.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun wrapOldCallback(callback: AdvertiseCallback?, settings: AdvertiseSettings?): AdvertisingSetCallback {
        // Reports how the start went through the AdvertiseCallback; the set is null when it failed.
        return object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
                Log.e(
                    "succ",
                    "succ"
                )
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    callback?.onStartSuccess(settings)
                } else {
                    callback?.onStartFailure(status)
                }
            }

            /**
             * Only logs; enabling or disabling the set does not reach the legacy callback.
             */
            override fun onAdvertisingEnabled(advertisingSet: AdvertisingSet, enable: Boolean, status: Int) {
                Log.e(
                    "succ",
                    "enable $enable $status"
                )
            }
        }
    }

}
