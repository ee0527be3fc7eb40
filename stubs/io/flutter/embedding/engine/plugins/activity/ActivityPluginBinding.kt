// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class ActivityPluginBinding(private val activity: Activity) {
    private val resultListeners = CopyOnWriteArrayList<PluginRegistry.ActivityResultListener>()

    fun getActivity(): Activity = activity

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.remove(listener)
    }

    /** What the host activity does with a result: hands it to every listener; true when one took it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.fold(false) { taken, listener -> listener.onActivityResult(requestCode, resultCode, data) || taken }
}
