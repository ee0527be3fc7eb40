/*
 * Runs as a JobIntentService that turns geofence and beacon intents into lists of maps and
 * delivers them to a Dart callback over the regionEventBackground channel. onCreate starts one
 * background FlutterEngine per process, held in the companion, which runs the dispatcher callback
 * whose handle is stored in preferences. Until Dart calls RegionService.initialized, each event
 * pair of callback handle and payload is queued in pendingEvents. That call flushes the queue in
 * order and sets the initialized flag, after which events are posted straight to the main looper.
 * The initialized object also serves as the lock guarding both the queue and the flag.
 */
package io.seldezo.rltn_geofence

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.os.Handler
import android.util.Log
import androidx.core.app.JobIntentService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import conversion.RegionConverter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class RegionService : JobIntentService(), MethodChannel.MethodCallHandler {
  companion object {
    private var engine: FlutterEngine? = null
    private val TAG = "RegionService"

    /**
     * Derived once per process, and every enqueue for this class uses this same id.
     */
    @JvmStatic
    private val jobId = UUID.randomUUID().mostSignificantBits.toInt()

    @JvmStatic
    private val initialized = AtomicBoolean(false)

    @JvmStatic
    private val converter = RegionConverter()

    /**
     * Each entry is a pair of callback handle and list of converted maps, the same shape that is
     * sent to Dart.
     */
    private val pendingEvents: ArrayDeque<List<Any>> = ArrayDeque()

    fun enqueueWork(context: Context, work: Intent) {
      Log.d(TAG, "Enqueuing new intent: $work")
      JobIntentService.enqueueWork(context, RegionService::class.java, jobId, work)
    }
  }

  private val config: FlutterLoader = FlutterLoader()
  private lateinit var mContext: Context
  private lateinit var mBackgroundChannel: MethodChannel

  private fun handleBeaconIntent(intent: Intent) {
    val callbackHandle =
        intent.getLongExtra(RltnGeofencePlugin.callbackHandleKey, 0L)
    val identifier = intent.getStringExtra("IDENTIFIER")
    val uuid = intent.getStringExtra("UUID")
    // Absent major or minor ids arrive as 0 when RegionMonitor left them unset.
    val majorId = intent.getIntExtra("MAJORID", 0)
    val minorId = intent.getIntExtra("MINORID", 0)
    val event = intent.getStringExtra("EVENT")

    if (identifier.isNullOrBlank() || event.isNullOrBlank() || uuid.isNullOrBlank()) {
      Log.e(
          TAG,
          "Beacon intent without information"
      )
      return
    }

    val beacon = listOf(
        converter.beaconToMap(
            identifier,
            uuid,
            majorId,
            minorId,
            event
        )
    )

    val data = listOf(callbackHandle, beacon)

    // The check and the enqueue happen under the same lock as the flush in onMethodCall. As a
    // result, no event can be added after the queue drains but before the flag is set.
    synchronized(initialized) {
      if (!initialized.get()) {
        pendingEvents.add(data)
      } else {
        // dispatch EVENT
        Handler(mContext.mainLooper).post {
          // Channel calls must run on the main thread, so the event is posted there from the
          // worker thread that runs onHandleWork.
          mBackgroundChannel.invokeMethod("", data)
        }
      }
    }
  }

  private fun handleGeofenceIntent(intent: Intent) {
    val callbackHandle =
        intent.getLongExtra(RltnGeofencePlugin.callbackHandleKey, 0L)

    val geofenceEvent = GeofencingEvent.fromIntent(intent)

    if (geofenceEvent.hasError()) {
      Log.e(
          TAG,
          "Geofencing error: ${geofenceEvent.errorCode}"
      )
      return
    }

    val transition = geofenceEvent.geofenceTransition
    val geofences: List<Geofence> = geofenceEvent.triggeringGeofences
    val convertedGeofences = ArrayList<Map<String, Any?>>()

    // Each triggering geofence becomes one map carrying the shared transition.
    for (geofence in geofences) {
      val convertedGeofence = converter.geofenceToMap(geofence, transition)

      Log.d(TAG, "converted geofence: $convertedGeofence")

      convertedGeofences.add(convertedGeofence)
    }

    val data = listOf(callbackHandle, convertedGeofences)

    synchronized(initialized) {
      if (!initialized.get()) {
        // queue for later
        pendingEvents.add(data)
      } else {
        // dispatch EVENT
        Handler(mContext.mainLooper).post {
          mBackgroundChannel.invokeMethod("", data)
        }
      }
    }
  }

  private fun startBackgroundEngine(context: Context) {
    synchronized(initialized) {
      config.startInitialization(context)
      config.ensureInitializationComplete(context, null)

      this.mContext = context
      // The engine lives in the companion, so later service instances reuse it and skip the Dart
      // callback lookup.
      if (engine == null) {
        val prefs: SharedPreferences =
            context.getSharedPreferences(
                RltnGeofencePlugin.prefsName,
                MODE_PRIVATE
            )
        // 0 is the default returned when no dispatcher handle has been saved.
        val callbackHandle = prefs.getLong(
            RltnGeofencePlugin.callbackDispatchKey,
            0
        )

        if (callbackHandle == 0L) {
          // no callback handle, nothing to do
          Log.e(TAG, "Fatal: no callback registered")
          return
        }

        val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)

        if (callbackInfo == null) {
          Log.e(TAG, "Fatal: failed to find callback")
          return
        }

        Log.i(TAG, "Starting RegionService...")
        engine = FlutterEngine(context)

        val appBundlePath = config.findAppBundlePath()
        val assets: AssetManager = context.assets

        val callback = DartExecutor.DartCallback(assets, appBundlePath, callbackInfo)
        engine!!.dartExecutor.executeDartCallback(callback)
      }
    }

    // background method channel
    mBackgroundChannel =
        MethodChannel(engine!!.dartExecutor.binaryMessenger, "regionEventBackground")
    // Each service instance builds its own channel on the shared engine and registers itself as
    // the handler.
    mBackgroundChannel.setMethodCallHandler(this)
  }

  override fun onHandleWork(intent: Intent) {
    val type = intent.getStringExtra("TYPE")

    // TYPE is set by GeofencingBroadcastReceiver or RegionMonitor.broadcastEvent, and any other
    // value is only logged.
    if (type == "GEOFENCE") {
      handleGeofenceIntent(intent)
    } else if (type == "IBEACON") {
      handleBeaconIntent(intent)
    } else {
      Log.e(
          TAG,
          "Could not handle unknow intent type: $type"
      )
    }
  }

  override fun onCreate() {
    super.onCreate()

    // initialize FlutterEngine, if it's not already running
    startBackgroundEngine(context = this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "RegionService.initialized") {
      synchronized(initialized) {
        // Queued events go out in arrival order, on the main thread where channel handlers run.
        while (pendingEvents.isNotEmpty()) {
          mBackgroundChannel.invokeMethod("", pendingEvents.remove())
        }

        initialized.set(true)
      }
    } else {
      result.notImplemented()
      return
    }

    result.success(null)
  }

}
