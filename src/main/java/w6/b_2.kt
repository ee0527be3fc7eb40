package w6

import android.util.Log

/** Debug logging. */
object b_2 {
    @JvmStatic
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }
}
