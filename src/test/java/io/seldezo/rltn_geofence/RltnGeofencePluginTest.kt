/*
 * Tests the geofence plugin's channel methods against the three places a region is held: the
 * geofencing client, the beacon manager, and shared preferences keyed by persistent_geofence/ or
 * persistent_beacon/ plus the identifier. The monitor helper supplies the permission and callback
 * handle that monitor requires. monitoredLocationRegions and monitoredBeaconRegions are read back
 * from the store.
 */
package io.seldezo.rltn_geofence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.location.LocationServices
import example.FlutterHost
import example.GEOFENCE
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Shared with RegionEventsTest, which lives in the same package.
 */
const val BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"

@RunWith(RobolectricTestRunner::class)
class RltnGeofencePluginTest {
    private val host = FlutterHost()
    private val app = host.app
    private val client = LocationServices.getGeofencingClient(app)
    private val beaconManager = BeaconManager.getInstanceForApplication(app)
    private val prefs = app.getSharedPreferences(RltnGeofencePlugin.prefsName, Context.MODE_PRIVATE)
    private val office = mapOf("type" to "GEOFENCE", "identifier" to "office", "latitude" to 52.52, "longitude" to 13.405, "radius" to 150.0)
    private val station = office + mapOf("identifier" to "station", "radius" to 300.0)
    private val door = mapOf("type" to "IBEACON", "identifier" to "door", "uuid" to BEACON_UUID, "major" to 1, "minor" to 2)

    init {
        // Bluetooth LE is declared present for every test, including those that monitor a beacon.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    private fun monitor(vararg regions: Map<String, Any?>): Any? {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // monitor requires the regionEvent handle. This call is sent without waiting, and it is
        // handled first because the next call idles the main looper before sending.
        host.send(GEOFENCE, "regionEvent", 12L)
        return host.call(GEOFENCE, "monitor", regions.toList())?.value
    }

    @Suppress("UNCHECKED_CAST")
    private fun monitored(method: String) = host.call(GEOFENCE, method)!!.value as List<Map<String, Any?>>

    /**
     * Keeps only the region entries, leaving out other keys such as the stored handles.
     */
    private fun storedKeys() = prefs.all.keys.filter { it.startsWith("persistent_geofence/") || it.startsWith("persistent_beacon/") }.sorted()

    @Test
    fun initAndRegionEventStoreTheirHandles() {
        assertEquals(true, host.call(GEOFENCE, "init", 11L)?.value)
        assertEquals(true, host.call(GEOFENCE, "regionEvent", 12L)?.value)
        // The dispatcher handle is read from the prefs under callbackDispatchKey, and the callback
        // handle through getCallbackHandle.
        assertEquals(11L, prefs.getLong(RltnGeofencePlugin.callbackDispatchKey, 0))
        assertEquals(12L, RltnGeofencePlugin.getCallbackHandle(app))
    }

    @Test
    fun monitorRegistersWithTheClientTheBeaconManagerAndTheStore() {
        assertEquals(true, monitor(office, station, door))
        // Sorted, because the client's order is not asserted.
        assertEquals(listOf("office", "station"), client.geofences.map { it.requestId }.sorted())
        assertTrue(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        // There is one key per region: the kind prefix plus the identifier.
        assertEquals(listOf("persistent_beacon/door", "persistent_geofence/office", "persistent_geofence/station"), storedKeys())
    }

    @Test
    fun monitoredRegionsAreThePersistedOnes() {
        monitor(office, door)
        // Stored geofences read back with event ENTER, and beacons with event EXIT.
        assertEquals(listOf(office + ("event" to "ENTER")), monitored("monitoredLocationRegions"))
        assertEquals(listOf(door + ("event" to "EXIT")), monitored("monitoredBeaconRegions"))
    }

    @Test
    fun stopMonitorRemovesTheGivenRegionsAndResetRemovesAll() {
        monitor(office, station, door)
        // Taken as the plugin returns it, including its event key.
        val stored = monitored("monitoredLocationRegions").first { it["identifier"] == "office" }
        // Geofence and beacon maps may be mixed in one stopMonitor call.
        assertEquals(true, host.call(GEOFENCE, "stopMonitor", listOf(stored, door))?.value)
        assertEquals(listOf("station"), client.geofences.map { it.requestId })
        assertFalse(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        assertEquals(listOf("persistent_geofence/station"), storedKeys())
        // Adds the beacon again without waiting. reset is handled after it, so it must remove the
        // beacon too.
        host.send(GEOFENCE, "monitor", listOf(door))
        assertEquals(true, host.call(GEOFENCE, "reset")?.value)
        assertEquals(listOf<Any>(), monitored("monitoredLocationRegions") + monitored("monitoredBeaconRegions"))
        assertTrue(client.geofences.isEmpty())
        assertFalse(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun beaconsAloneAreAnsweredByMonitorAndStopMonitor() {
        assertEquals(true, monitor(door))
        assertEquals(true, host.call(GEOFENCE, "stopMonitor", listOf(door))?.value)
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun mapsOfUnknownTypeOrThatTheConverterRejectsAreDropped() {
        // A region of unknown type, one with no radius and one with a bad uuid are each skipped,
        // so only office is registered and stored.
        monitor(office, office + ("type" to "POLYGON"), station - "radius", door + ("uuid" to "not-a-uuid"))
        assertEquals(listOf("office"), client.geofences.map { it.requestId })
        assertEquals(listOf("persistent_geofence/office"), storedKeys())
    }

    @Test
    fun monitorAnswersEachErrorAndRegistersNothing() {
        val monitorOffice = { host.call(GEOFENCE, "monitor", listOf(office))?.errorCode }
        // The error code carries the message, and each check fails before anything is registered.
        assertEquals("'registerGeofence' requires a callback handle from 'regionEvent'.", monitorOffice())
        host.send(GEOFENCE, "regionEvent", 12L)
        assertEquals("'registerGeofence' requires the ACCESS_FINE_LOCATION permission.", monitorOffice())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With location off, the client's failure status appears in the error code.
        client.locationEnabled = false
        assertTrue(monitorOffice()!!.contains("1000: GEOFENCE_NOT_AVAILABLE"))
        // A single map in place of a list is rejected by both methods.
        assertEquals("'monitor' requires a list of regions.", host.call(GEOFENCE, "monitor", office)?.errorCode)
        assertEquals("'stopMonitor' requires a list of regions.", host.call(GEOFENCE, "stopMonitor", office)?.errorCode)
        // Lets any late main-thread work finish so the assertions see the final state.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(client.geofences.isEmpty())
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun aRegionWhoseIdentifierHoldsCommasOrEqualSignsReadsBackWhole() {
        // Commas, equal signs and braces in identifiers must survive storage and read back
        // unchanged.
        val gate = office + ("identifier" to "Gate 3, north={x}")
        // The second door has null major and minor, and these read back as null.
        val doors = setOf(door + ("identifier" to "door, east=1"), door + mapOf("identifier" to "hall door", "major" to null, "minor" to null))
        monitor(gate, *doors.toTypedArray())
        assertEquals(listOf(gate + ("event" to "ENTER")), monitored("monitoredLocationRegions"))
        // Compared as sets, because the order of the beacons is not asserted.
        assertEquals(doors.map { it + ("event" to "EXIT") }.toSet(), monitored("monitoredBeaconRegions").toSet())
    }
}
