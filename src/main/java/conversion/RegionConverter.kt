/*
 * Translates region maps from Dart into Play services geofences and AltBeacon regions, and builds
 * plain maps back from them. The maps pass through JSONObject so its typed getters throw on a
 * missing or mistyped value, and each builder turns that into null. The reverse direction adds an
 * event string to each map.
 */
package conversion

import com.google.android.gms.location.Geofence
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts regions between the maps of the Dart side and geofences or beacon regions. A map holds
 * "type" (GEOFENCE or IBEACON), "identifier" and "event" (ENTER or EXIT); a geofence adds
 * "latitude", "longitude" and "radius", a beacon "uuid", "major" and "minor" (either may be null).
 * A map that lacks a value or holds one of the wrong kind is rejected as null.
 */
class RegionConverter {

    fun geofenceFromMap(map: Map<*, *>): Geofence? = geofenceFromJson(JSONObject(map))

    fun beaconFromMap(map: Map<*, *>): Region? = beaconFromJson(JSONObject(map))

    /**
     * Every geofence is built for both entry and exit and never expires, whatever the map holds.
     */
    fun geofenceFromJson(json: JSONObject): Geofence? = try {
        Geofence.Builder()
            .setRequestId(json.getString("identifier"))
            .setCircularRegion(json.getDouble("latitude"), json.getDouble("longitude"), json.getDouble("radius").toFloat())
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build()
    } catch (e: JSONException) {
        null
    }

    fun beaconFromJson(json: JSONObject): Region? = try {
        // A malformed uuid such as not-a-uuid makes Identifier.parse throw
        // IllegalArgumentException, which is caught below.
        Region(json.getString("identifier"), Identifier.parse(json.getString("uuid")),
            json.identifier("major"), json.identifier("minor"))
    } catch (e: JSONException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Any transition other than ENTER is reported as EXIT, and the radius is widened from float
     * back to double.
     */
    fun geofenceToMap(geofence: Geofence, transition: Int): Map<String, Any?> = mapOf(
        "type" to "GEOFENCE",
        "identifier" to geofence.requestId,
        "latitude" to geofence.latitude,
        "longitude" to geofence.longitude,
        "radius" to geofence.radius.toDouble(),
        "event" to if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) "ENTER" else "EXIT")

    fun beaconToMap(identifier: String, uuid: String, major: Int?, minor: Int?, event: String): Map<String, Any?> = mapOf(
        "type" to "IBEACON",
        "identifier" to identifier,
        "uuid" to uuid,
        "major" to major,
        "minor" to minor,
        "event" to event)

    /**
     * isNull is true both for a missing key and for JSON null, so either one gives a null
     * identifier.
     */
    private fun JSONObject.identifier(key: String) = if (isNull(key)) null else Identifier.fromInt(getInt(key))
}
