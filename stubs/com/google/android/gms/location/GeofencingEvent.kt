// Stand-in for Google Play services' geofencing: its served client library only talks to the Play
// services app on a device, which this host lacks. The client keeps what is added and removed, and
// its device part reports a registered geofence's transition to its PendingIntent.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>
) {
    fun hasError() = errorCode != -1

    companion object {
        private const val TRANSITION = "geofencing.transition"
        private const val GEOFENCES = "geofencing.geofences"
        /** Error code for an intent that carries no geofencing event. */
        private const val NO_EVENT = 1000

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val geofences = intent.getSerializableExtra(GEOFENCES) as ArrayList<Geofence>?
                ?: return GeofencingEvent(NO_EVENT, -1, emptyList())
            return GeofencingEvent(-1, intent.getIntExtra(TRANSITION, -1), geofences)
        }

        internal fun intentOf(transition: Int, geofences: List<Geofence>) =
            Intent().putExtra(TRANSITION, transition).putExtra(GEOFENCES, ArrayList(geofences))
    }
}
