// Stand-in for the Flutter embedding, the host that loads these plugins (no registry serves it):
// only the members the plugins call, plus what lets a host play the Dart side.
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's, it starts no Flutter loading in onCreate.
 */
open class FlutterApplication : Application()
