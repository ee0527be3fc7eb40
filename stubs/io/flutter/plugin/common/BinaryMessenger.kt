// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** Carries method calls between the Dart side and the platform side, channel by channel. */
class BinaryMessenger {
    internal val platformHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val dartListeners = ConcurrentHashMap<String, (MethodCall) -> Unit>()

    /** A Dart call of [method] on [channel]; the platform's reply arrives in [result]. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // A handler's exception reaches the caller; Flutter's MethodChannel instead replies with
        // an error.
        platformHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** The Dart side listens to what the platform invokes on [channel]. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        dartListeners[channel] = listener
    }
}
