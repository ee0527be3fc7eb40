// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.embedding.engine.loader

import android.content.Context

/** There are no Dart bundles to load: the host's Dart code is registered with FlutterCallbackInformation. */
class FlutterLoader {
    fun startInitialization(applicationContext: Context) {}

    /**
     * Skips Flutter's check that startInitialization ran first.
     */
    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {}

    fun findAppBundlePath(): String = "flutter_assets"
}
