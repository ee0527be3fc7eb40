// Stand-in for Google Play services' geofencing: its served client library only talks to the Play
// services app on a device, which this host lacks. The client keeps what is added and removed, and
// its device part reports a registered geofence's transition to its PendingIntent.
package com.google.android.gms.location

class GeofencingRequest private constructor(val geofences: List<Geofence>) {
    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
    }

    class Builder {
        private val geofences = mutableListOf<Geofence>()

        /** This device reports no position of its own, so no initial trigger fires. */
        fun setInitialTrigger(initialTrigger: Int) = this

        fun addGeofences(geofences: List<Geofence>) = apply { this.geofences.addAll(geofences) }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
            return GeofencingRequest(geofences.toList())
        }
    }
}
