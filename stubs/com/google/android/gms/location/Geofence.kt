// Stand-in for Google Play services' geofencing: its served client library only talks to the Play
// services app on a device, which this host lacks. The client keeps what is added and removed, and
// its device part reports a registered geofence's transition to its PendingIntent.
package com.google.android.gms.location

import java.io.Serializable

interface Geofence {
    val requestId: String
    val latitude: Double
    val longitude: Double
    val radius: Float
    val transitionTypes: Int

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0
        private var expiration: Long? = null

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

        fun setExpirationDuration(durationMillis: Long) = apply { expiration = durationMillis }

        fun build(): Geofence {
            require(requestId != null && transitionTypes != 0 && radius > 0 && expiration != null) { "Geofence is incomplete" }
            // The expiration duration is required but not kept, so a geofence here never expires;
            // Play services drops a geofence once its duration has passed.
            return CircularGeofence(requestId!!, latitude, longitude, radius, transitionTypes)
        }
    }
}

private data class CircularGeofence(
    override val requestId: String,
    override val latitude: Double,
    override val longitude: Double,
    override val radius: Float,
    override val transitionTypes: Int
) : Geofence, Serializable
