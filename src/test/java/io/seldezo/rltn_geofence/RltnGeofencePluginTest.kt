package io.seldezo.rltn_geofence

import android.Manifest
import android.content.pm.PackageManager
import com.google.android.gms.location.LocationServices
import conversion.RegionConverter
import example.FlutterHost
import example.GEOFENCE
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0"

@RunWith(RobolectricTestRunner::class)
class RltnGeofencePluginTest {
    private val host = FlutterHost()
    private val app = host.app
    private val client = LocationServices.getGeofencingClient(app)
    private val beaconManager = BeaconManager.getInstanceForApplication(app)
    private val prefs = app.getSharedPreferences(RltnGeofencePlugin.prefsName, 0)
    private val office = mapOf("type" to "GEOFENCE", "identifier" to "office", "latitude" to 52.52, "longitude" to 13.405, "radius" to 150.0)
    private val station = office + mapOf("identifier" to "station", "radius" to 300.0)
    private val door = mapOf("type" to "IBEACON", "identifier" to "door", "uuid" to BEACON_UUID, "major" to 1, "minor" to 2)

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    private fun monitor(vararg regions: Map<String, Any>): Any? {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.send(GEOFENCE, "regionEvent", 12L)
        return host.call(GEOFENCE, "monitor", regions.toList())?.value
    }

    @Suppress("UNCHECKED_CAST")
    private fun monitored(method: String) = host.call(GEOFENCE, method)!!.value as List<Map<String, Any?>>

    private fun storedKeys() = prefs.all.keys.filter { it.startsWith("persistent_geofence/") || it.startsWith("persistent_beacon/") }.sorted()

    @Test
    fun initAndRegionEventStoreTheirHandles() {
        assertEquals(true, host.call(GEOFENCE, "init", 11L)?.value)
        host.send(GEOFENCE, "regionEvent", 12L)
        assertEquals(11L, prefs.getLong(RltnGeofencePlugin.callbackDispatchKey, 0))
        assertEquals(12L, RltnGeofencePlugin.getCallbackHandle(app))
    }

    @Test
    fun monitorRegistersWithTheClientTheBeaconManagerAndTheStore() {
        assertEquals(true, monitor(office, station, door))
        assertEquals(listOf("office", "station"), client.geofences.map { it.requestId }.sorted())
        assertTrue(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        assertEquals(listOf("persistent_beacon/door", "persistent_geofence/office", "persistent_geofence/station"), storedKeys())
    }

    @Test
    fun monitoredRegionsAreThePersistedOnes() {
        monitor(office, door)
        assertEquals(listOf(office + ("event" to "ENTER")), monitored("monitoredLocationRegions"))
        assertEquals(listOf(door + ("event" to "EXIT")), monitored("monitoredBeaconRegions"))
    }

    @Test
    fun stopMonitorRemovesTheGivenRegionsAndResetRemovesAll() {
        monitor(office, station, door)
        val stored = monitored("monitoredLocationRegions").first { it["identifier"] == "office" }
        assertEquals(true, host.call(GEOFENCE, "stopMonitor", listOf(stored, door))?.value)
        assertEquals(listOf("station"), client.geofences.map { it.requestId })
        assertFalse(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        assertEquals(listOf("persistent_geofence/station"), storedKeys())
        host.send(GEOFENCE, "monitor", listOf(door))
        assertEquals(true, host.call(GEOFENCE, "reset")?.value)
        assertEquals(listOf<Any>(), monitored("monitoredLocationRegions") + monitored("monitoredBeaconRegions"))
        assertTrue(client.geofences.isEmpty())
        assertFalse(beaconManager.monitoredRegions.any { it.uniqueId == "door" })
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun nothingIsRegisteredBeforeRegionEventStoredAHandle() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(host.call(GEOFENCE, "monitor", listOf(office), 100))
        assertTrue(client.geofences.isEmpty())
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun mapsOfUnknownTypeOrThatTheConverterRejectsAreDropped() {
        monitor(office, office + ("type" to "POLYGON"), station - "radius", door + ("uuid" to "not-a-uuid"))
        assertEquals(listOf("office"), client.geofences.map { it.requestId })
        assertEquals(listOf("persistent_geofence/office"), storedKeys())
    }

    @Test
    fun withoutFineLocationMonitorAnswersTheErrorAndRegistersNoGeofence() {
        host.send(GEOFENCE, "regionEvent", 12L)
        val reply = host.call(GEOFENCE, "monitor", listOf(office))
        assertEquals("'registerGeofence' requires the ACCESS_FINE_LOCATION permission.", reply?.errorCode)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(client.geofences.isEmpty())
        assertEquals(listOf<String>(), storedKeys())
    }

    @Test
    fun aStoredRegionReadsBackAsTheSameRegion() {
        val converter = RegionConverter()
        val gate = office + ("identifier" to "Gate 3, north={x}")
        val geofence = converter.geofenceFromMap(gate)!!
        val read = converter.geofenceFromJson(JSONObject(converter.geofenceToMap(geofence, 1).toString()))!!
        assertEquals(listOf(geofence.requestId, geofence.latitude, geofence.longitude, geofence.radius),
            listOf(read.requestId, read.latitude, read.longitude, read.radius))
        for (major in listOf(1, null)) {
            val text = converter.beaconToMap("door, east", BEACON_UUID, major, major, "EXIT").toString()
            val beacon = converter.beaconFromJson(JSONObject(text))!!
            assertEquals(listOf("door, east", Identifier.parse(BEACON_UUID), major?.let { Identifier.fromInt(it) }, major?.let { Identifier.fromInt(it) }),
                listOf(beacon.uniqueId, beacon.id1, beacon.id2, beacon.id3))
        }
    }
}
