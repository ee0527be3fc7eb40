// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.view

import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

/** A Dart callback found by its handle; the host registers its callbacks as Dart's PluginUtilities would. */
class FlutterCallbackInformation private constructor(val entryPoint: (BinaryMessenger) -> Unit) {
    companion object {
        /**
         * Handles live only in this process's memory, while Flutter's callback cache persists them
         * across restarts.
         */
        private val callbacks = ConcurrentHashMap<Long, (BinaryMessenger) -> Unit>()

        /** Registers the Dart code that an engine runs for [handle], given the engine's messenger. */
        fun register(handle: Long, entryPoint: (BinaryMessenger) -> Unit) {
            callbacks[handle] = entryPoint
        }

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? =
            callbacks[handle]?.let { FlutterCallbackInformation(it) }
    }
}
