// Stand-in for Google Play services' geofencing: its served client library only talks to the Play
// services app on a device, which this host lacks. The client keeps what is added and removed, and
// its device part reports a registered geofence's transition to its PendingIntent.
package com.google.android.gms.location

import android.content.Context
import java.util.WeakHashMap

object LocationServices {
    /** One device state for each application. */
    private val clients = WeakHashMap<Context, GeofencingClient>()

    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient = synchronized(clients) {
        // Play services returns a new client per call; this reuses one.
        clients.getOrPut(context.applicationContext) { GeofencingClient(context.applicationContext) }
    }
}
