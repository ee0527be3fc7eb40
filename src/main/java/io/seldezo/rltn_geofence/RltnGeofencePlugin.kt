/*
 * Bridges a Flutter method channel to Android geofencing through Play services and to iBeacon
 * region monitoring through the AltBeacon library, and keeps each region it registers in a private
 * SharedPreferences file so it can be listed, removed or restored later. Calls arrive in
 * onMethodCall, which hands the application context, the GeofencingClient and the shared
 * BeaconManager to companion helpers; those split an incoming list of maps into geofences and
 * beacon regions with RegionConverter. Registering needs a callback handle stored first by
 * "regionEvent", and "monitor", "stopMonitor" and "reset" need initializeBeaconManager to have set
 * beaconManager beforehand. Geofence events are sent as broadcasts to GeofencingBroadcastReceiver
 * with that handle as an extra, while beacon events go to the MonitorNotifier passed to
 * initializeBeaconManager. Stored ids and their JSON are rewritten under one lock so concurrent
 * updates do not drop entries.
 */
package io.seldezo.rltn_geofence

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import conversion.RegionConverter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.logging.LogManager

import org.json.JSONObject

import w6.DebugLog

class RltnGeofencePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * All logic and state live in the companion, so restoreGeofences, initializeBeaconManager and
   * getCallbackHandle can be called without a plugin instance, and beaconManager is shared by
   * every instance.
   */
  companion object GeofenceHelper{
    private val logTag = "RltnGeofencePlugin"
    /**
     * Keys within one private preferences file: callbackDispatchKey is written by init,
     * callbackIdKey is written by regionEvent and read by getCallbackHandle, and callbackHandleKey
     * names the PendingIntent extra rather than a preference.
     */
    val prefsName = "geofencing_plugin_cache"
    val callbackHandleKey = "callback_handle"
    val callbackDispatchKey = "callback_dispatch_handler"
    /**
     * Each id set is an index; the JSON for an id is stored separately under geofenceKey(id) or
     * beaconKey(id), so both must change together.
     */
    val geofenceIdsKey = "persistent_geofences_ids"
    val beaconIdsKey = "persistent_beacon_ids"
    val callbackIdKey = "persistent_callback_id"
    /**
     * Guards the read-copy-write of the id sets, so two success listeners storing at once cannot
     * each write a set missing the other's id.
     */
    private val lock = Object()
    private val converter = RegionConverter()

      /**
       * Set only by initializeBeaconManager and cleared in onDetachedFromEngine; onMethodCall
       * unwraps it with !!, so monitor, stopMonitor and reset throw if it was never initialised.
       */
      private var beaconManager: BeaconManager? = null

      /**
       * Initializes the [SharedPreferences] used by the plugin to cache setup information for
       * later use.
       */
      private fun initialize(context: Context, arguments: Any?) {
          Log.d(logTag, "Initializing GeofencingService")
          // The argument must be a Long or the cast throws; it is kept under callbackDispatchKey,
          // which is a different key from the handle getCallbackHandle reads.
          val callback = arguments as Long
          context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(callbackDispatchKey, callback).apply()
      }

      fun initializeBeaconManager(context: Context, notifier: MonitorNotifier){
          // getInstanceForApplication returns the per-application singleton, so a repeated call
          // reconfigures the same manager instead of creating a second one.
          beaconManager = BeaconManager.getInstanceForApplication(context)
          if(beaconManager != null) {
              val manager = beaconManager!!
              // The library's own region state persistence is turned off; the regions to watch
              // come from this plugin's stored list, re-added in the loop below.
              manager.setRegionStatePersistenceEnabled(false)
              LogManager.setVerboseLoggingEnabled(true)
              // The list from beaconParsers is cleared before this single layout is added, so repeated
              // initialisation does not pile up entries.
              val beaconLayout =
                  "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
              manager.beaconParsers.clear()
              manager.beaconParsers.add(BeaconParser().setBeaconLayout(beaconLayout))
              // Clearing notifiers first leaves exactly one registered, so initialising twice does
              // not deliver each beacon event twice.
              manager.removeAllMonitorNotifiers()
              manager.addMonitorNotifier(notifier)
              // Persisted beacon regions are handed back to the manager with the same startMonitoring call that
              // registerBeacons uses.
              for (beacon in loadBeacons(context)) {
                  manager.startMonitoring(beacon)
              }
          }
      }

      fun restoreGeofences(context: Context){
          // Re-registers every stored geofence with updateDatabase false, because the ids are
          // already stored, and a null result, because no channel caller waits for it.
          synchronized(lock) {
              val geofencingClient = LocationServices.getGeofencingClient(context)
              registerGeofences(context, geofencingClient, loadGeofences(context), null, false)
          }
      }

      private fun buildGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
          // With both initial triggers set, a geofence fires an event right after registration if
          // the device is already inside or outside it, not only on a later crossing.
          return GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofences(geofences).build();
      }

      private fun registerRegions(context: Context,
                                  arguments: Any?,
                                  geofencingClient: GeofencingClient,
                                  beaconManager: BeaconManager,
                                  result: MethodChannel.Result?,
                                  updateDatabase: Boolean){
          // A non-list argument is answered with an error. Maps with a missing or unknown "type",
          // and maps the converter rejects, are dropped without error.
          if (arguments is List<*>) {
              // Non-map items are dropped here; for example [geofenceMap, beaconMap, "x"] yields
              // one geofence and one beacon region and ignores "x".
              val listOfMaps = arguments.filterIsInstance<Map<*, *>>()

              val geofences = mutableListOf<Geofence>()
              val beacons = mutableListOf<Region>()
              for (rawRegion in listOfMaps){
                  // Type matching is exact: "GEOFENCE" and "IBEACON" are accepted, and any other
                  // value, including lower case, skips the map.
                  if(rawRegion["type"] == "GEOFENCE"){
                      val geofence = converter.geofenceFromMap(rawRegion)
                      if(geofence != null){
                          geofences.add(geofence)
                      }
                  }
                  else if(rawRegion["type"] == "IBEACON"){
                      val beacon = converter.beaconFromMap(rawRegion)
                      if(beacon != null){
                          beacons.add(beacon)
                      }
                  }

              }
              // Geofences and beacons are registered independently. Only registerGeofences answers
              // result.
              registerGeofences(context, geofencingClient, geofences, result, updateDatabase)
              registerBeacons(context, beaconManager, beacons, result, updateDatabase)
          } else {
              result?.error("'monitor' requires a list of regions.", null, null)
          }
      }

      @SuppressLint("MissingPermission")
      private fun registerGeofences(
          context: Context, geofencingClient: GeofencingClient,
          geofences: List<Geofence>, result: MethodChannel.Result?, updateDatabase: Boolean) {
          // Read fresh from preferences on each call, so the value stored by the latest
          // regionEvent is the one attached to the PendingIntent.
          val callbackHandle = getCallbackHandle(context);
          DebugLog.d(logTag, "callbackHandle is $callbackHandle");
          // -1 is getCallbackHandle's default and means "regionEvent" has not stored a handle yet.
          // Nothing is registered and result is answered with an error.
          if (callbackHandle == -1L) {
              result?.error("'registerGeofence' requires a callback handle from 'regionEvent'.", null, null)
              return
          }
          // Register the geofence with the GeofencingClient. Upon success add the geofence's ID
          // to a set of persistent IDs stored in SharedPreferences.
          if (!geofences.isEmpty()) {
              // Runtime permissions exist from API 23 (M); below that the manifest grant is
              // assumed and the check is skipped.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(
                      Manifest.permission.ACCESS_FINE_LOCATION
                  ) == PackageManager.PERMISSION_DENIED
              ) {
                  val errorStr =
                      "'registerGeofence' requires the ACCESS_FINE_LOCATION permission.";
                  Log.w(logTag, errorStr);
                  result?.error(errorStr, null, null);
                  return
              }
              // When register geofences add them to the client and also our persistent storage
              val addGeofencesTask = geofencingClient.addGeofences(
                  buildGeofencingRequest(geofences), createPendingIntent(
                      context,
                      callbackHandle
                  )
              )

              // The listeners run asynchronously after onMethodCall has returned, and result is
              // answered only from inside them.
              addGeofencesTask?.addOnSuccessListener {
                  Log.i(logTag, "Successfully added geofence");
                  // Storage is written only after the client accepts the request, so a failed add
                  // leaves stored regions unchanged; storing an existing id replaces its JSON.
                  if (updateDatabase) {
                      for (geofence in geofences){
                          storeGeofenceId(context, geofence.requestId, converter.geofenceToMap(geofence, Geofence.GEOFENCE_TRANSITION_ENTER))
                      }
                  }
                  result?.success(true)

              }
              // On failure nothing is stored and the exception text is sent back as the error
              // code.
              addGeofencesTask?.addOnFailureListener {
                  Log.e(logTag, "Failed to add geofence: $it");
                  result?.error(it.toString(), null, null)
              }
          } else {
              // An empty list answers true at once, without the permission check, since nothing is
              // registered.
              result?.success(true)
          }
      }

      private fun registerBeacons(context: Context, beaconManager: BeaconManager, beacons: List<Region>, result: MethodChannel.Result?, updateDatabase: Boolean){
          val callbackHandle = getCallbackHandle(context);
          DebugLog.d(logTag, "callbackHandle is $callbackHandle");
          // Returns without answering result; when reached from registerRegions, registerGeofences
          // has already answered with the missing-handle error.
          if (callbackHandle == -1L) {
              return
          }
          // Start monitoring each beacon region and, if requested, persist it.
          for (beacon in beacons){
              // Beacon monitoring starts synchronously, before the geofence task has completed,
              // and regardless of its outcome.
              beaconManager.startMonitoring(beacon)
              if(updateDatabase){
                  // Uses the same beaconToMap arguments as getMonitoredBeaconRegions, so stored
                  // and reported beacon maps share one shape.
                  storeBeaconId(context, beacon.uniqueId, converter.beaconToMap(beacon.uniqueId, beacon.id1.toString(), beacon.id2?.toInt(), beacon.id3?.toInt(), "EXIT"))
              }
          }

      }

      private fun reset(context: Context, geofencingClient: GeofencingClient, beaconManager: BeaconManager ,result: MethodChannel.Result?) {
          // A null result is passed, so the success at the end is answered before geofence removal
          // finishes, and a failed removal leaves its stored entries in place.
          removeGeofences(context, geofencingClient, loadGeofences(context), null);
          removeBeacons(context, beaconManager ,loadBeacons(context));
          result?.success(true)

      }

      /**
       * Key under which a geofence is stored in the shared preferences.
       */
      private fun geofenceKey(name: String): String{
          // For example, id "home" is stored under "persistent_geofence/home".
          return "persistent_geofence/$name"
      }
      private fun beaconKey(name: String): String{
          return "persistent_beacon/$name"
      }

      /**
       * Store the given geofence's ID in a set of persistent IDs.
       */
      private fun storeGeofenceId(context: Context, id: String, geofence: Map<String, Any?>) {
          synchronized(lock) {
              val ids = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getStringSet(geofenceIdsKey, null)
              // The set from getStringSet must not be modified in place, so a copy is edited;
              // adding an id already present leaves the set unchanged.
              val updatedIds = if (ids == null) HashSet() else HashSet(ids)
              updatedIds.add(id)
              // The set and the JSON go through one editor, so apply writes them together.
              context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putStringSet(geofenceIdsKey, updatedIds)
                  .putString(geofenceKey(id), JSONObject(geofence).toString()).apply()
          }
      }
      private fun storeBeaconId(context: Context, id: String, beacon: Map<String, Any?>) {
          synchronized(lock) {
              val ids = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getStringSet(beaconIdsKey, null)
              // Same copy-then-write as storeGeofenceId, using the beacon set and beaconKey.
              val updatedIds = if (ids == null) HashSet() else HashSet(ids)
              updatedIds.add(id)
              context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putStringSet(beaconIdsKey, updatedIds)
                  .putString(beaconKey(id), JSONObject(beacon).toString()).apply()
          }
      }

      /**
       * Remove the given geofence's ID from the set of persistent IDs..
       */
      private fun removeGeofenceId(context: Context, id: String) {
          synchronized(lock) {
              val ids = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getStringSet(geofenceIdsKey, null)
              // With no set stored there is nothing to remove; an id not in the set still rewrites
              // the set unchanged and removes a missing key.
              if (ids == null) {
                  return;
              }
              val updatedIds = HashSet(ids);
              updatedIds.remove(id);
              context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(geofenceKey(id)).putStringSet(geofenceIdsKey, updatedIds).apply()
          }
      }
      private fun removeBeaconId(context: Context, id: String){
          synchronized(lock){
              val ids = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getStringSet(beaconIdsKey, null)
              if (ids == null){
                  return
              }
              val updatedIds = HashSet(ids);
              updatedIds.remove(id);
              // Removes the JSON entry and rewrites the beacon set in one apply.
              context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(beaconKey(id)).putStringSet(beaconIdsKey, updatedIds).apply()
          }
      }

      private fun removeGeofences(
          context: Context, geofencingClient: GeofencingClient, geofences: List<Geofence>,
          result: MethodChannel.Result?) {
          // Removal is keyed only by requestId, so a geofence rebuilt from a map with the same id
          // but other coordinates removes the registered one.
          val geofenceIds = geofences.map {it.requestId};
          DebugLog.d(logTag, "Removing folowing geofences: $geofences");
          if (!geofences.isEmpty()) {
              geofencingClient.removeGeofences(geofenceIds)
                  .addOnSuccessListener {
                      // Stored ids are dropped only after the client confirms removal.
                      for (id in geofenceIds) {
                          DebugLog.d(logTag, "Succes to remove geofence with id: $id");
                          removeGeofenceId(context, id);
                      }
                      result?.success(true)
                  }
                  .addOnFailureListener {
                      // On failure the stored entries remain, so they are still listed and
                      // restored later.
                      result?.error(it.toString(), null, null)
                  }
          } else {
              // An empty list answers true without calling the client.
              result?.success(true)
          }
      }
      private fun removeBeacons(
          context: Context,
          beaconManager: BeaconManager,
          beacons: List<Region>){
          DebugLog.d(logTag, "Removing folowing beacons: $beacons");
          if(!beacons.isEmpty()){
              for(beacon in beacons){
                  // Beacon removal has no asynchronous confirmation, so the stored id is removed
                  // right after stopMonitoring.
                  beaconManager.stopMonitoring(beacon)
                  removeBeaconId(context, beacon.uniqueId)
              }
          }
      }
      private fun stopMonitoring(context: Context,
                                 arguments: Any?,
                                 geofencingClient: GeofencingClient,
                                 beaconManager: BeaconManager,
                                 result: MethodChannel.Result?){
          // Parses the list exactly as registerRegions does; only removeGeofences answers result,
          // and beacons are stopped synchronously without a reply of their own.
          if (arguments is List<*>) {
              val listOfMaps = arguments.filterIsInstance<Map<*, *>>()

              val geofences = mutableListOf<Geofence>()
              val beacons = mutableListOf<Region>()
              for (rawRegion in listOfMaps){
                  if(rawRegion["type"] == "GEOFENCE"){
                      val geofence = converter.geofenceFromMap(rawRegion)
                      if(geofence != null){
                          geofences.add(geofence)
                      }
                  }
                  else if(rawRegion["type"] == "IBEACON"){
                      val beacon = converter.beaconFromMap(rawRegion)
                      if(beacon != null){
                          beacons.add(beacon)
                      }
                  }

              }
              removeGeofences(context, geofencingClient, geofences, result)
              removeBeacons(context, beaconManager, beacons)
          } else {
              result?.error("'stopMonitor' requires a list of regions.", null, null)
          }
      }

      private fun getMonitoredLocationRegions(context: Context, result: MethodChannel.Result){
          // Built from stored entries, so it reports what storage records rather than querying the
          // GeofencingClient.
          val monitoredRegions = mutableListOf<Any?>()
          val geofences = loadGeofences(context)
          for(geofence in geofences){
              // Every geofence is reported with GEOFENCE_TRANSITION_ENTER as the transition
              // argument.
              monitoredRegions.add(converter.geofenceToMap(geofence, Geofence.GEOFENCE_TRANSITION_ENTER))
          }
          result.success(monitoredRegions)
      }

      private fun getMonitoredBeaconRegions(context: Context, result: MethodChannel.Result){
          val monitoredRegions = mutableListOf<Any?>()
          val beacons = loadBeacons(context)
          for(beacon in beacons){
              // Beacons are reported with the same fixed "EXIT" argument used when they are
              // stored.
              monitoredRegions.add(converter.beaconToMap(beacon.uniqueId, beacon.id1.toString(), beacon.id2?.toInt(), beacon.id3?.toInt(), "EXIT"))
          }
          result.success(monitoredRegions)
      }

      /**
       * Stored under callbackIdKey; registerGeofences and registerBeacons refuse to register until
       * this has run.
       */
      private fun setCallbackHandle(context: Context, handle: Long){
          synchronized(lock) {
              val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
              editor.putLong(callbackIdKey, handle).apply()
          }
      }

      private fun loadGeofences(context: Context): List<Geofence> {
          val geofences = mutableListOf<Geofence>()
          val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
          val ids = sharedPreferences.getStringSet(geofenceIdsKey, null)
          // No id set stored yet yields an empty list.
          if (ids == null) {
              return geofences;
          }
          if (ids.size > 0) {
              for (id in ids) {
                  // An id whose JSON entry is missing is skipped; a malformed JSON string makes
                  // the JSONObject constructor throw.
                  val geofenceString = sharedPreferences.getString(geofenceKey(id), null) ?: continue
                  val geofence = converter.geofenceFromJson(JSONObject(geofenceString))
                  if(geofence != null){
                      geofences.add(geofence)
                  }
              }
          }
          return geofences;
      }
      private fun loadBeacons(context: Context): List<Region> {
          val beacons = mutableListOf<Region>()
          val sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
          val ids = sharedPreferences.getStringSet(beaconIdsKey, null)
          // Missing or empty id set yields an empty list; entries the converter rejects are
          // skipped.
          if(ids != null && ids.size > 0){
              for (id in ids){
                  val beaconString = sharedPreferences.getString(beaconKey(id), null) ?: continue
                  val beacon = converter.beaconFromJson(JSONObject(beaconString))
                  if(beacon != null) beacons.add(beacon)
              }
          }
          return beacons
      }


      fun getCallbackHandle(context: Context): Long {
          // -1 is returned until regionEvent has stored a handle.
          return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(callbackIdKey, -1)
      }
      private fun createPendingIntent(context: Context, callbackHandle: Long): PendingIntent {
          val intent = Intent(context, GeofencingBroadcastReceiver::class.java)
              .putExtra(callbackHandleKey, callbackHandle);
          // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
          // extra with the latest handle; from API 31 (S) a mutability flag is required, and it is
          // mutable so location services can add the geofencing event extras.
          return PendingIntent.getBroadcast(context, 0, intent,
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT )
      }
  }

  private var context: Context? = null;
  private var activity: Activity? = null
  private var geofencingClient: GeofencingClient? = null


  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The application context outlives any activity, so it stays valid for the listeners that run
    // after a call returns.
    context = binding.applicationContext
    geofencingClient = LocationServices.getGeofencingClient(context!!)
    // The Dart side must use the same channel name "rltn_geofence".
    val channel = MethodChannel(binding.binaryMessenger, "rltn_geofence")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "monitor" -> {
        DebugLog.d(logTag, "monitor called")
        // Regions passed to "monitor" are stored, since updateDatabase is true here.
        registerRegions(context!!, call.arguments, geofencingClient!!, beaconManager!!, result, true)
      }
      "monitoredLocationRegions" -> {
        DebugLog.d(logTag, "monitor called")
        getMonitoredLocationRegions(context!!, result)
      }
      "monitoredBeaconRegions" -> {
        DebugLog.d(logTag, "monitor called")
        getMonitoredBeaconRegions(context!!, result)
      }
      "regionEvent" -> {
        DebugLog.d(logTag, "regionEvent")
        // The argument must be a Long or the cast throws before result is answered.
        setCallbackHandle(context!!, call.arguments as Long)
        result.success(true)
      }
      "stopMonitor" -> {
        DebugLog.d(logTag, "stopMonitor called")
        stopMonitoring(context!!, call.arguments, geofencingClient!!, beaconManager!!, result)
      }
      "init" -> {
        DebugLog.d(logTag, "Init called")
        // The cast inside initialize throws for a non-Long argument, so success is answered only
        // after the handle is stored.
        initialize(context!!, call.arguments)
        result.success(true)
      }
      "reset" ->{
        // Removes every stored geofence and beacon region, not just those passed in.
        reset(context!!, geofencingClient!!, beaconManager!!, result)
      }
      else -> {
        // Unknown method names are answered as not implemented.
        result.notImplemented()
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The current activity is tracked across configuration changes and cleared on detach.
    activity = binding.getActivity()
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.getActivity()
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // beaconManager lives in the companion, so clearing it here affects every instance; later
    // calls then throw at the !! unwraps.
    context = null
    geofencingClient = null
    beaconManager = null
  }
}
