// The start: does the Flutter app's part and no more. It attaches the three plugins to the engine and an
// activity, makes the Dart calls, plays the devices, the job scheduler and the background Dart dispatcher,
// and prints every reply and event. Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationServices
import io.seldezo.rltn_geofence.RegionMonitor
import io.seldezo.rltn_geofence.RltnGeofencePlugin
import java.io.File
import java.time.Duration
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The WorkRecordingJobScheduler shadow keeps the work that region events enqueue, so
 * runRegionService can hand it to RegionService.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkRecordingJobScheduler::class])
class Example {
    /**
     * Making a host resets RegionService's static state and the recorded work and attaches all
     * three plugins, so each run starts as a new process would.
     */
    private val host = FlutterHost()
    private val app = host.app

    private fun show(what: String, value: Any?) = println("$what -> $value")

    @Test
    fun run() {
        // This call comes before attachActivity, so the printed reply is how the installer answers
        // with no activity.
        show("installer addToHomescreen before an activity", host.call(INSTALLER, "addToHomescreen", mapOf("name" to "x", "link" to "https://x")))
        // Install and remove start activities for a result on this activity, so it must be
        // attached before installer runs.
        val activity = host.attachActivity()
        intercom()
        installer(activity)
        geofences()
    }

    private fun intercom() {
        val client = "demo.intercom.client"
        // Setting grants to true registers a receiver that grants the session to this app. With
        // null, no receiver is registered and the request is never answered.
        host.installIntercomClient(client, grants = true, session =
            mapOf("serverUrl" to "https://intercom.demo.test", "deviceUuid" to "dev-42", "deviceToken" to "token-42", "username" to "frontdoor"))
        show("getSession $client", host.call(INTERCOM, "getSession", mapOf("packageName" to client)))
        // Several package names can be joined with ';'. They are tried in order until one answers,
        // as SeldezoIntercomPluginTest shows for denied and silent clients.
        show("getSession demo.not.installed;$client", host.call(INTERCOM, "getSession", mapOf("packageName" to "demo.not.installed;$client")))
    }

    private fun installer(activity: Activity) {
        // Only the file name is sent. InstallPackagePluginTest expects a file in this cache
        // subfolder to be served through a content uri.
        val apk = File(app.cacheDir, "Seldezo_appFiles/notes.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // This uses send rather than call because the reply stays pending until an activity result
        // with the install request code arrives.
        val install = host.send(INSTALLER, "installPackage", mapOf("packageName" to apk.name))
        // nextStartedActivityForResult takes the intent the plugin started, and its action and
        // data uri are printed.
        show("installPackage started", shadowOf(activity).nextStartedActivityForResult.intent.run { "$action $data" })
        // Request code 1 is the install request, as InstallPackagePluginTest asserts. A result
        // with any other code leaves the reply pending.
        host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null)
        show("installPackage", install.await())
        // Removal uses request code 2 and a package: uri of the name.
        val remove = host.send(INSTALLER, "removePackage", mapOf("packageName" to "demo.notes"))
        show("removePackage started", shadowOf(activity).nextStartedActivityForResult.intent.run { "$action $data" })
        // The result is cancelled, so the printed reply shows the cancelled case.
        host.activityBinding.onActivityResult(2, Activity.RESULT_CANCELED, null)
        show("removePackage", remove.await())
        val icon = File(app.cacheDir, "notes.png")
        // Writes a 48 by 48 PNG to serve as the shortcut icon.
        icon.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // deleteAfterRequest is true, so the icon file is expected to be gone afterwards, as the
        // icon file line below prints.
        show("addToHomescreen", host.call(INSTALLER, "addToHomescreen",
            mapOf("name" to "Notes", "link" to "https://notes.demo.test", "iconPath" to icon.path, "deleteAfterRequest" to true)))
        // The pinned shortcut's id is the link, as InstallPackagePluginTest asserts.
        show("pinned shortcuts", app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.map { it.id })
        show("icon file exists", icon.exists())
    }

    private fun geofences() {
        // Without fine location permission, monitor answers with an error and registers nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // RltnGeofencePluginTest declares the same feature before it monitors beacons.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The client and the manager are read back to show what the plugin registered with them.
        val client = LocationServices.getGeofencingClient(app)
        val beacons = BeaconManager.getInstanceForApplication(app)
        // Shows the three places a monitored region is held: the geofencing client, the beacon
        // manager and the persistent_ keys in the plugin's shared preferences.
        fun holdings() {
            show("  geofencing client holds", client.geofences.map { it.requestId })
            show("  beacon manager monitors", beacons.monitoredRegions.map { it.uniqueId })
            show("  stored", app.getSharedPreferences(RltnGeofencePlugin.prefsName, Context.MODE_PRIVATE).all.keys.filter { it.startsWith("persistent_") }.sorted())
        }
        // Prints what Dart reads back, taken from the stored entries, next to what the client and
        // manager hold.
        fun lists() {
            show("monitoredLocationRegions", host.call(GEOFENCE, "monitoredLocationRegions")?.value)
            show("monitoredBeaconRegions", host.call(GEOFENCE, "monitoredBeaconRegions")?.value)
            holdings()
        }
        // init stores the dispatcher handle that the background engine starts with. regionEvent
        // stores the callback handle that leads every delivered event.
        show("init", host.call(GEOFENCE, "init", DISPATCHER_HANDLE))
        show("regionEvent", host.call(GEOFENCE, "regionEvent", CALLBACK_HANDLE))
        val office = mapOf("type" to "GEOFENCE", "identifier" to "office", "latitude" to 52.5200, "longitude" to 13.4050, "radius" to 150.0)
        val station = mapOf("type" to "GEOFENCE", "identifier" to "station", "latitude" to 52.5251, "longitude" to 13.3694, "radius" to 300.0)
        val door = mapOf("type" to "IBEACON", "identifier" to "front door", "uuid" to "e2c56db5-dffb-48d2-b060-d0f5a71096e0", "major" to 1, "minor" to 7)
        // One call registers two geofences and an iBeacon region.
        show("monitor", host.call(GEOFENCE, "monitor", listOf(office, station, door)))
        lists()

        // Fires the office entry as the geofencing client would, which ends as work enqueued for
        // RegionService.
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_ENTER)
        // On this first run, the background Dart dispatcher registered in FlutterHost's init is
        // started.
        host.runRegionService()
        val region = Region("front door", Identifier.parse(door["uuid"] as String), Identifier.fromInt(1), Identifier.fromInt(7))
        (app as RegionMonitor).didDetermineStateForRegion(1, region)
        // This second state of the same beacon comes at once. RegionEventsTest shows it is sent
        // two seconds after the first, hence the two-second idle.
        app.didDetermineStateForRegion(0, region)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Hands the delayed beacon work to RegionService.
        host.runRegionService()
        // Events arrive in the order they were reported. Each one is the callback handle followed
        // by a list of region maps.
        host.events.forEach { show("Dart received", it) }

        // Removing them straight from the client plays a reboot: the registrations are gone while
        // the stored entries stay.
        client.removeGeofences(listOf("office", "station"))
        show("after a reboot, geofencing client holds", client.geofences.map { it.requestId })
        // Registers again every geofence kept in shared preferences.
        RltnGeofencePlugin.restoreGeofences(app)
        show("restoreGeofences: geofencing client holds", client.geofences.map { it.requestId })

        // The region is taken as monitoredLocationRegions returns it, including its event key, and
        // passed back to stopMonitor.
        val stored = (host.call(GEOFENCE, "monitoredLocationRegions")?.value as List<*>).first { (it as Map<*, *>)["identifier"] == "station" }
        show("stopMonitor station", host.call(GEOFENCE, "stopMonitor", listOf(stored)))
        lists()
        // reset empties the client, the beacon manager and the store, so both lists come back
        // empty.
        show("reset", host.call(GEOFENCE, "reset"))
        lists()
    }
}
