/*
 * Gets session credentials from another installed client app through its content provider, once a
 * broadcast handshake grants access. getSession expands the package argument into candidates and
 * calls queryPackages on each in turn until one yields a map holding both serverUrl and
 * deviceToken. For each installed candidate, queryPackages registers an IntercomBroadcastReceiver,
 * sends the permission request, waits up to five seconds on a channel for the reply, then
 * unregisters and reads the first session row. All of this runs on the injected dispatcher, IO by
 * default.
 */
package app.intercom

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A class for retrieving device id and server url from content provided by other Intercom clients.
 */
class IntercomContentResolver(
    private val context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO) : CoroutineScope by MainScope() {

    /**
     * Candidates used when the caller passes "*", tried in list order.
     */
    companion object {
        private val knownPackages = listOf(
                "com.mwaysolutions.seldezo",
                "com.mwaysolutions.seldezo.bentekk",
                "com.mwaysolutions.seldezo.claas",
                "com.mwaysolutions.seldezo.clevertouch",
                "com.mwaysolutions.seldezo.heinekingmedia",
                "com.mwaysolutions.seldezo.i3",
                "com.mwaysolutions.seldezo.promethean",
                "com.mwaysolutions.seldezo.prowise",
                "com.mwaysolutions.seldezo.sbe",
                "com.mwaysolutions.seldezo.vs",
                "com.mwaysolutions.seldezo.wende",
                "com.mwaysolutions.seldezo.wende9",
                "com.mwaysolutions.seldezo.wende11",
                "com.mwaysolutions.seldezo.xplus1",
                "com.mwaysolutions.seldezo.xplus1manrio")
    }

    /**
     * Pairs a column name with its string value in the current row, so readSession can build a map
     * from the pairs.
     */
    private fun Cursor.readColumn(columnName: String) =
            columnName to getString(getColumnIndex(columnName))

    /**
     * "*" gives the known list, "a; b" gives ["a", "b"] after trimming, and anything else is a
     * single package.
     */
    private fun parsePackageList(packageName: String) = when {
        packageName == "*" -> knownPackages
        packageName.contains(';') -> packageName.split(';').map { it.trim() }
        else -> listOf(packageName)
    }
    
    /**
     * Takes one package from the shared iterator and returns its session, or null so getSession
     * moves on; it takes the iterator rather than a name so it can tell whether another candidate
     * remains.
     */
    private suspend fun queryPackages(iterator: Iterator<String>): Map<String, String>? {
        val packageName = iterator.next()
        
        return if (isInstalled(packageName)) {
            Log.d(IntercomContentResolver::class.java.name, "$packageName installed, request access")
            // A new channel for each attempt links this package's receiver to the wait below.
            val channel = Channel<Boolean>()
            // The receiver is registered before the request is sent, so a fast reply is not
            // missed.
            val broadcastReceiver = registerGrantReceiver(channel, packageName)
            requestPermission(packageName)
            Log.d(IntercomContentResolver::class.java.name, "Await permission from $packageName")
            // Waits at most 5000 ms; a timeout counts as a denial, the same as a false reply.
            val granted = withTimeoutOrNull(5000) { channel.receive() } ?: false
            Log.d(IntercomContentResolver::class.java.name, "Permission granted by $packageName: $granted")
            // The receiver is unregistered and the channel closed whatever the reply was, so no
            // attempt leaves a receiver behind.
            unregisterGrantReceiver(broadcastReceiver)
            channel.close()
            if (granted) {
                val content = querySession(packageName)
                // A granted package that returns no cursor, or whose session lacks serverUrl or
                // deviceToken, yields null, and the next candidate is tried.
                if (content.isMissing("serverUrl") || content.isMissing("deviceToken")) {
                    null
                } else {
                    content
                }
            } else if (iterator.hasNext()) {
                // Try with next package, if available
                null
            } else {
                // A denial ends the whole search only when it comes from the last candidate; the
                // exception propagates out of getSession.
                Log.d(IntercomContentResolver::class.java.name, "Permission denied, no more packages to test")
                throw IllegalStateException("Permission denied")
            }
        } else {
            Log.d(IntercomContentResolver::class.java.name, "$packageName is not installed")
            // If no candidate is installed, every attempt returns null and getSession ends with
            // "No content".
            null
        }
    }
    
    /**
     * True when the map is null or holds no value for the key.
     */
    private fun Map<String, String>?.isMissing(key: String) = this?.get(key) == null
    
    private fun isInstalled(packageName: String): Boolean {
        Log.d(IntercomContentResolver::class.java.name, "Check if $packageName is installed")
        return try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and the catch
            // turns that into false.
            context.packageManager?.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    private fun querySession(packageName: String): Map<String, String>? {
        // Each client exposes its session under the authority "<package>.intercom" with the path
        // "session".
        val uri = Uri.parse("content://$packageName.intercom/session")
        Log.d(IntercomContentResolver::class.java.name, "Query session information from $uri")
        
        // A null cursor makes the result null; use closes the cursor once it has been read.
        return context.contentResolver.query(
                uri,
                null,
                null,
                null,
                null)?.use { cursor ->
            cursor.moveToFirst()
            // Only the first row is read.
            cursor.readSession()
        }
    }
    
    private fun registerGrantReceiver(channel: Channel<Boolean>, packageName: String): IntercomBroadcastReceiver {
        val broadcastReceiver = IntercomBroadcastReceiver(channel)
        // Listens only for the grant action named after the target package.
        val intentFilter = IntentFilter("$packageName.intercom.grantUriPermission")
        Log.d(IntercomContentResolver::class.java.name, "Register permission receiver")
        context.registerReceiver(broadcastReceiver, intentFilter)
        return broadcastReceiver
    }
    
    private fun requestPermission(packageName: String) {
        // The explicit component delivers the request to this fixed receiver class inside the
        // target app.
        val className = "com.mwaysolutions.seldezo.receiver.IntercomBroadcastReceiver"
        val receiverComponent = ComponentName(packageName, className)
        val intent = Intent("$packageName.intercom.requestUriPermission")
        intent.component = receiverComponent
        intent.putExtra("packageName", context.packageName)
        Log.d(IntercomContentResolver::class.java.name, "Send request permission broadcast from ${context.packageName} to $packageName")
        context.sendBroadcast(intent)
    }
    
    /**
     * Values come from Cursor.getString and can be null, which is why isMissing checks the value
     * and not just the key.
     */
    private fun Cursor.readSession(): Map<String, String> {
        Log.d(IntercomContentResolver::class.java.name, "Read from cursor")
        return mapOf(
                readColumn("serverUrl"),
                readColumn("deviceUuid"),
                readColumn("enrollmentUuid"),
                readColumn("deviceToken"),
                readColumn("deviceTokenId"),
                readColumn("userUuid"),
                readColumn("username"),
                readColumn("password"))
    }
    
    private fun unregisterGrantReceiver(broadcastReceiver: IntercomBroadcastReceiver) {
        Log.d(IntercomContentResolver::class.java.name, "Unregister receiver")
        context.unregisterReceiver(broadcastReceiver)
    }
    
    /**
     * Switches to the dispatcher so the package checks, broadcasts and provider query stay off the
     * caller's thread, and throws IllegalStateException when no candidate yields a session.
     */
    suspend fun getSession(packageName: String): Map<String, String> = withContext(dispatcher) {
        var content: Map<String, String>? = null
        val iterator = parsePackageList(packageName).iterator()
        // Stops at the first non-null session: for "a;b" where a is not installed and b grants
        // access, a gives null and b's map is returned.
        while (content == null && iterator.hasNext()) {
            content = queryPackages(iterator)
        }
        content ?: throw IllegalStateException("No content")
    }
}
