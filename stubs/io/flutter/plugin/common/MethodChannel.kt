// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.platformHandlers.remove(name) else messenger.platformHandlers[name] = handler
    }

    /** Sends a call to the Dart side's listener on this channel. */
    fun invokeMethod(method: String, arguments: Any?) {
        // Calls the listener synchronously; Flutter delivers to Dart asynchronously.
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
