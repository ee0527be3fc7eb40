/*
 * Passes debug messages unchanged to Android's Log.d.
 */
package w6

import android.util.Log

/** Debug logging. */
object DebugLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
