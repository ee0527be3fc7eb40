package app.installer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import w6.DebugLog

/**
 * Plugin for creating a native Android implementation for install and remove packages.
 */
class InstallPackagePlugin
    : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android.
    private var methodChannel: MethodChannel? = null

    /// This is an internal class that implements our installation logic.
    private var handler: InstallActions? = null

    /// Bindings
    private var pluginBinding: FlutterPluginBinding? = null

    /// This is null while the plugin is not attached to an activity.
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Creates the handler from the engine and activity bindings and registers it for activity results.
     *
     *
     * Returns false if either binding is missing.
     */
    private fun attachHandler(): Boolean {
        // The handler is cleared first, so a failed attach leaves it null and the next method call
        // tries again.
        handler = null
        val activityBinding = activityBinding
        val pluginBinding = pluginBinding
        if (activityBinding != null && pluginBinding != null) {
            handler =
                InstallActions(pluginBinding.applicationContext, activityBinding.getActivity())
            activityBinding.addActivityResultListener(handler!!)
            return true
        }
        return false
    }

    /**
     * Register this instance as a method call handler on the given `messenger`.
     *
     * @param messenger the messenger to register on.
     */
    private fun attachChannel(messenger: BinaryMessenger) {
        // The channel name must match the one used on the Dart side.
        methodChannel =
            MethodChannel(messenger, "seldezo_native/android_install_package")
        methodChannel!!.setMethodCallHandler(this)
    }

    /**
     * Unregister the method call handler and clear the engine binding.
     *
     * Sets pluginBinding to null.
     */
    private fun detachChannel() {
        // Without the engine binding, attachHandler fails until the plugin is attached to an
        // engine again.
        pluginBinding = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    //// Method channel plugin block
    //// START

    /**
     * <h2>**FlutterPlugin**</h2>
     *
     * Register itself a method call handler [MethodChannel]
     *
     * @param flutterPluginBinding FlutterPluginBinding
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // A second attach is only logged, and the binding and channel are then replaced.
        if (pluginBinding != null) {
            DebugLog.d("onattach", "onAttachedToEngine - already attached")
        }
        pluginBinding = flutterPluginBinding
        attachChannel(flutterPluginBinding.binaryMessenger)
    }

    /**
     * <h2>**FlutterPlugin**</h2>
     *
     * Dispatches install, remove and add to homescreen calls to the [InstallActions] handler.
     *
     * @param call   Method Call
     * @param result Method Result
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The handler is built on the first call after both engine and activity bindings exist.
        // Until then every call fails with init_failed.
        if (handler == null && !attachHandler()) {
            result.error("init_failed", "Not attached", null)
            return
        }

        /// Check if the method called is InstallPackageIntent.
        if ((call.method ?: "") == "installPackage") {
            DebugLog.d("INSTALL", "Activity.START")
            // The "packageName" argument is used as the APK file name inside the cache folder, not
            // as a package id.
            handler?.installPackage(call.argument("packageName"), result)
        } else if ((call.method ?: "") == "removePackage") {
            /// else if the method called is RemovePackageIntent
            DebugLog.d("REMOVE", "Activity.START")
            // Here "packageName" is the installed package to remove.
            handler?.removePackage(call.argument("packageName"), result)
        } else if ((call.method ?: "") == "addToHomescreen") {
            DebugLog.d(
                "ADD_TO_HOMESCREEN",
                "Add to homescreen called"
            )
            // A missing deleteAfterRequest reads as null and keeps the icon file.
            handler?.addToHomescreen(
                name = call.argument("name"),
                link = call.argument("link"),
                iconPath = call.argument("iconPath"),
                deleteAfterRequest = call.argument("deleteAfterRequest"),
                result = result
            )
        } else {
            result.notImplemented()
        }
    }


    /**
     * <h2>**FlutterPlugin**</h2>
     *
     * Unregister method call handler and clean up the method channel.
     *
     * @param binding FlutterPluginBinding
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        detachChannel()
    }

    //// END
    //// Method channel plugin block


    ///// Activity lifecycle plugin block
    //// START
    /**
     * <h2>**ActivityAware**</h2>
     *
     * Keeps the activity binding; the [InstallActions] handler is created from it on the first method call.
     *
     * @param binding ActivityPluginBinding
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Only the binding is stored. Because detaching clears handler, the next call builds one
        // for this activity.
        activityBinding = binding
    }

    /**
     * <h2>**ActivityAware**</h2>
     *
     * Unregisters the handler from the activity binding and drops both references.
     */
    override fun onDetachedFromActivity() {
        if (handler != null) {
            activityBinding?.removeActivityResultListener(handler!!)
            handler = null
        }

        activityBinding = null
    }

    /**
     * <h2>**ActivityAware**</h2>
     *
     * Keeps the new activity binding after a configuration change.
     *
     * @param binding ActivityPluginBinding
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * <h2>**ActivityAware**</h2>
     *
     * Unregisters the handler from the activity binding and drops both references.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change gets the full teardown, so the handler is rebuilt against the new
        // activity on the next call.
        onDetachedFromActivity()
    }
    //// END
    //// Activity lifecycle plugin block
}
