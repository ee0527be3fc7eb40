/*
 * Exposes the session lookup to Dart over a method channel registered when the engine attaches. A
 * "getSession" call launches a coroutine on the main dispatcher, which asks
 * IntercomContentResolver for the session. It replies through the Result with the map, or with an
 * error named after the exception class; any other method gets notImplemented.
 */
package app.intercom

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Flutter plugin that reads session information provided by other Intercom clients.
 */
class SeldezoIntercomPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * The main-dispatcher scope keeps Result replies on the main thread, while the resolver
     * switches to its own dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private lateinit var channel: MethodChannel
    /**
     * Both lateinit fields are set in onAttachedToEngine, which must run before any call arrives.
     */
    private lateinit var contentResolver: IntercomContentResolver

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "seldezo_intercom")
        channel.setMethodCallHandler(this)
        contentResolver = IntercomContentResolver(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Catches failures raised synchronously while dispatching; failures inside the launched
     * coroutine are reported by tryGet.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            dispatchCall(call, result)
        } catch (e: Exception) {
            result.error(e::class.java.simpleName, e.message, null)
        }
    }

    private fun dispatchCall(call: MethodCall, result: Result) {
        Log.d(SeldezoIntercomPlugin::class.java.name, "Call method \"${call.method}\" with ${call.arguments ?: "no arguments"}")
        when {
            call.method == "getSession" -> {
                // A missing packageName argument arrives as null and fails at the !! inside the
                // coroutine, so the caller receives a NullPointerException error.
                startGetSession(call.argument<String>("packageName"), result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Start reading session
     */
    private fun startGetSession(packageName: String?, result: Result) = scope.launch {
        tryGet(result) { contentResolver.getSession(packageName!!) }
    }

    /**
     * Replies exactly once per call: success with the block's value, or error with the exception's
     * simple class name and message.
     */
    private suspend fun tryGet(result: Result, block: suspend () -> Any) {
        try {
            val value = block()
            Log.d(SeldezoIntercomPlugin::class.java.name, "Success")
            result.success(value)
        } catch (e: Exception) {
            Log.e(SeldezoIntercomPlugin::class.java.name, "Could not read content: ${e.message}")
            result.error(e::class.java.simpleName, e.message, null)
        }
    }
}
