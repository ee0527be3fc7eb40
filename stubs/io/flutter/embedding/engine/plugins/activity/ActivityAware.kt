// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}
