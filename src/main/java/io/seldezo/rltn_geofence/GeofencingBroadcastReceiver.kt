/*
 * Tags each incoming geofence broadcast with TYPE GEOFENCE and hands it to RegionService, which
 * routes work by that tag.
 */
package io.seldezo.rltn_geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class GeofencingBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    Log.d("RltnGeofencePlugin", "received $intent")

    intent.putExtra("TYPE", "GEOFENCE")

    RegionService.enqueueWork(context, intent)
  }
}
