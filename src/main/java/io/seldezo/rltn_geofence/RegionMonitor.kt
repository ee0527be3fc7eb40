/*
 * Serves as the application class that receives beacon region state changes and forwards them to
 * RegionService as IBEACON work intents. didDetermineStateForRegion maps the state to ENTER or
 * EXIT. determineEvent spaces successive events using a lastTimestamp kept in the plugin's
 * preferences: when the previous event is less than two seconds old, the broadcast is posted to
 * the main looper two seconds later. broadcastEvent then stamps the time again and builds the
 * intent with the callback handle and the region identifiers.
 */
package io.seldezo.rltn_geofence

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.app.FlutterApplication
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import java.time.Instant

open class RegionMonitor : FlutterApplication(), MonitorNotifier {
  companion object EventDispatch {
    @JvmStatic
    private fun broadcastEvent(
        preferences: SharedPreferences,
        context: Context,
        region: Region,
        event: String
    ) {
      // Replaces the future time reserved by determineEvent with the actual send time.
      preferences.edit().putLong("lastTimestamp", Instant.now().toEpochMilli()).apply()

      val callbackHandle = RltnGeofencePlugin.getCallbackHandle(context)
      val intent = Intent(context, GeofencingBroadcastReceiver::class.java)
          .putExtra(RltnGeofencePlugin.callbackHandleKey, callbackHandle)
          .putExtra("IDENTIFIER", region.uniqueId)
          .putExtra("EVENT", event)
          .putExtra("UUID", region.id1.toString())
          .putExtra("TYPE", "IBEACON")

      // Major and minor extras are added only when present, and RegionService reads a missing one
      // as 0.
      if (region.id2 != null) {
        intent.putExtra("MAJORID", region.id2.toInt())
      }

      if (region.id3 != null) {
        intent.putExtra("MINORID", region.id3.toInt())
      }

      RegionService.enqueueWork(context, intent)
    }

    fun determineEvent(context: Context?, region: Region?, event: String) {
      if (region == null || context == null) {
        Log.e("SeldezoGeofencePlugin", "Region $region context $context is null")
        return
      }

      try {
        val preferences = context.getSharedPreferences(
            RltnGeofencePlugin.prefsName,
            Context.MODE_PRIVATE
        )
        var delay: Long = 0
        val lastTimestamp =
            Instant.ofEpochMilli(preferences.getLong("lastTimestamp", 0))
        val now = Instant.now()

        // Example: the last event was at t=10.0s and now is t=11.5s; 12.0s is after 11.5s, so this
        // event waits 2000 ms.
        if (lastTimestamp.plusSeconds(2).isAfter(now)) {
          delay = 2000
          Log.e("RegionMonitorNotifier", "after sleep")
        }

        // commit() writes synchronously, so a callback arriving right after this one already sees
        // the pushed-forward timestamp.
        preferences.edit().putLong("lastTimestamp", Instant.now().toEpochMilli() + delay).commit()

        // broadcast event
        Handler(Looper.getMainLooper()).postDelayed(
            { broadcastEvent(preferences, context, region, event) },
            delay
        )
      } catch (ex: Exception) {
        Log.e(
            "RegionMonitorNotifier",
            "Exception occurred $ex in determine event"
        )
      }
    }

    /**
     * Any state other than [MonitorNotifier.INSIDE] is reported as EXIT.
     */
    fun eventName(state: Int): String = if (state == MonitorNotifier.INSIDE) "ENTER" else "EXIT"
  }

  override fun didEnterRegion(region: Region?) {
  }

  override fun didExitRegion(region: Region?) {
  }

  override fun didDetermineStateForRegion(state: Int, region: Region?) {
    determineEvent(this, region, eventName(state))
  }

  override fun onCreate() {
    super.onCreate()

    // initialize BeaconManager
    RltnGeofencePlugin.initializeBeaconManager(this, this)
  }
}
