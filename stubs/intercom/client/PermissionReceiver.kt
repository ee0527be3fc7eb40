// Stand-in for another intercom client app installed on the device (an app, not rebuilt here): it
// shares its session through a content provider and answers permission requests by broadcast.
package intercom.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives <clientPackage>.intercom.requestUriPermission and answers <clientPackage>.intercom.grantUriPermission,
 * granted when the requesting package is one of [grantedPackages].
 */
class PermissionReceiver(private val clientPackage: String, private val grantedPackages: Set<String>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val granted = intent.getStringExtra("packageName") in grantedPackages
        context.sendBroadcast(Intent("$clientPackage.intercom.grantUriPermission").putExtra("granted", granted))
    }
}
