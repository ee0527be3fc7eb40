// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation
    )

    /** Runs the callback's Dart code on this engine once the caller has returned, as an engine's own thread would. */
    fun executeDartCallback(dartCallback: DartCallback) {
        // A second call runs the entry point again; Flutter's ignores it once running.
        Handler(Looper.getMainLooper()).post { dartCallback.callbackHandle.entryPoint(binaryMessenger) }
    }
}
