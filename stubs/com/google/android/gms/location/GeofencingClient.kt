// Stand-in for Google Play services' geofencing: its served client library only talks to the Play
// services app on a device, which this host lacks. The client keeps what is added and removed, and
// its device part reports a registered geofence's transition to its PendingIntent.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor(private val context: Context) {
    /** What the device holds: each geofence by request id, with the PendingIntent it reports to. */
    private val registered = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()

    val geofences: List<Geofence>
        get() = synchronized(registered) { registered.values.map { it.first } }

    /** The device's part: with location off, the device refuses new geofences (status 1000, not available). */
    var locationEnabled = true

    fun addGeofences(geofencingRequest: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (!locationEnabled) return Tasks.forException(ApiException(Status(1000, "GEOFENCE_NOT_AVAILABLE")))
        // Nothing is checked before storing, unlike Play services, which needs fine location
        // permission and fails with status 1001 beyond 100 geofences per app.
        synchronized(registered) { geofencingRequest.geofences.forEach { registered[it.requestId] = it to pendingIntent } }
        return Tasks.forResult(null)
    }

    fun removeGeofences(geofenceRequestIds: List<String>): Task<Void> {
        synchronized(registered) { registered.keys.removeAll(geofenceRequestIds.toSet()) }
        return Tasks.forResult(null)
    }

    /** The device's part: the geofence [requestId] sees [transition], which goes to its PendingIntent. */
    fun reportTransition(requestId: String, transition: Int) {
        val (geofence, pendingIntent) = synchronized(registered) { registered[requestId] }
            ?: throw IllegalArgumentException("No geofence  is registered")
        if (geofence.transitionTypes and transition != 0) {
            pendingIntent.send(context, 0, GeofencingEvent.intentOf(transition, listOf(geofence)))
        }
    }
}
