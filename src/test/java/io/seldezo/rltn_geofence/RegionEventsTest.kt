/*
 * Follows region events from their source to the background Dart dispatcher. Geofence transitions
 * come from the geofencing client and beacon states from the application's RegionMonitor. Either
 * way, work is enqueued and recorded by WorkRecordingJobScheduler, then runRegionService hands it
 * to RegionService. Each event ends in host.events as the callback handle plus a list of region
 * maps. The dispatcher and callback handles are stored in init before every test.
 */
package io.seldezo.rltn_geofence

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationServices
import example.CALLBACK_HANDLE
import example.DISPATCHER_HANDLE
import example.FlutterHost
import example.GEOFENCE
import example.WorkRecordingJobScheduler
import java.time.Duration
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkRecordingJobScheduler::class])
class RegionEventsTest {
    private val host = FlutterHost()
    /**
     * The test application implements RegionMonitor, so beacon states are delivered by calling it
     * directly.
     */
    private val app = host.app as RegionMonitor
    private val client = LocationServices.getGeofencingClient(app)
    private val office = mapOf("type" to "GEOFENCE", "identifier" to "office", "latitude" to 52.52, "longitude" to 13.405, "radius" to 150.0)
    /**
     * Minor is null here, yet the expected events report minor 0.
     */
    private val door = Region("door", Identifier.parse(BEACON_UUID), Identifier.fromInt(1), null)

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // init is awaited, but regionEvent is only sent and gets handled at the next idle of the
        // main looper.
        host.call(GEOFENCE, "init", DISPATCHER_HANDLE)
        host.send(GEOFENCE, "regionEvent", CALLBACK_HANDLE)
    }

    /**
     * An event as Dart receives it: the callback handle, then a one-element list holding the
     * region and its event.
     */
    private fun geofenceEvent(event: String) = listOf(CALLBACK_HANDLE, listOf(office + ("event" to event)))

    private fun beaconEvent(event: String) = listOf(CALLBACK_HANDLE,
        listOf(mapOf("type" to "IBEACON", "identifier" to "door", "uuid" to BEACON_UUID, "major" to 1, "minor" to 0, "event" to event)))

    @Test
    fun aGeofenceTransitionReachesDartThroughTheReceiverAndTheService() {
        host.call(GEOFENCE, "monitor", listOf(office))
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_ENTER)
        host.runRegionService()
        assertEquals(listOf(geofenceEvent("ENTER")), host.events)
    }

    @Test
    fun aBeaconStateReachesDartThroughRegionMonitor() {
        // A state of 1 yields ENTER here, while 0 yields EXIT in the tests below.
        app.didDetermineStateForRegion(1, door)
        host.runRegionService()
        assertEquals(listOf(beaconEvent("ENTER")), host.events)
    }

    @Test
    fun restoreGeofencesRegistersTheStoredGeofencesAgain() {
        host.call(GEOFENCE, "monitor", listOf(office))
        // Drops the registration as a reboot would, while the stored entry stays.
        client.removeGeofences(listOf("office"))
        RltnGeofencePlugin.restoreGeofences(app)
        assertEquals(listOf("office"), client.geofences.map { it.requestId })
    }

    @Test
    fun eventsBeforeDartIsInitializedArriveInOrderAndLaterOnesGoStraightOn() {
        host.call(GEOFENCE, "monitor", listOf(office))
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_ENTER)
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_EXIT)
        // Dart starts on this first run, and both waiting events are delivered in order once it
        // reports initialized.
        host.runRegionService()
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_ENTER)
        // Dart is already initialized, so this event goes straight on.
        host.runRegionService()
        assertEquals(listOf(geofenceEvent("ENTER"), geofenceEvent("EXIT"), geofenceEvent("ENTER")), host.events)
    }

    @Test
    fun aServiceStartedBeforeInitStoredTheDispatcherStartsDartOnceItIsStored() {
        // Removing the dispatcher key means the first service run finds no dispatcher stored.
        app.getSharedPreferences(RltnGeofencePlugin.prefsName, Context.MODE_PRIVATE).edit().remove(RltnGeofencePlugin.callbackDispatchKey).commit()
        host.call(GEOFENCE, "monitor", listOf(office))
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_ENTER)
        // The ENTER event must not be lost while no dispatcher is stored.
        host.runRegionService()
        // Storing the handle now lets the next service run start Dart, which then receives the
        // held ENTER before the EXIT.
        host.call(GEOFENCE, "init", DISPATCHER_HANDLE)
        client.reportTransition("office", Geofence.GEOFENCE_TRANSITION_EXIT)
        host.runRegionService()
        assertEquals(listOf(geofenceEvent("ENTER"), geofenceEvent("EXIT")), host.events)
    }

    @Test
    fun aSecondBeaconStateWithinTwoSecondsIsSentTwoSecondsLater() {
        app.didDetermineStateForRegion(1, door)
        // A second state for the same region within two seconds is held back.
        app.didDetermineStateForRegion(0, door)
        // At 1.9 seconds, only the first state's work has been enqueued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(1, WorkRecordingJobScheduler.work.size)
        // Reaching two seconds releases the second state's work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        host.runRegionService()
        assertEquals(listOf(beaconEvent("ENTER"), beaconEvent("EXIT")), host.events)
    }

    @Test
    fun workOfUnknownTypeOrABeaconWithoutIdentifierIsDropped() {
        // A work item whose TYPE the service does not handle.
        WorkRecordingJobScheduler.work.add(Intent().putExtra("TYPE", "WIFI"))
        // An IBEACON item without IDENTIFIER, which must be dropped.
        WorkRecordingJobScheduler.work.add(Intent().putExtra("TYPE", "IBEACON").putExtra("UUID", BEACON_UUID).putExtra("EVENT", "ENTER"))
        app.didDetermineStateForRegion(0, door)
        host.runRegionService()
        // Only the well-formed EXIT reaches Dart.
        assertEquals(listOf(beaconEvent("EXIT")), host.events)
    }
}
