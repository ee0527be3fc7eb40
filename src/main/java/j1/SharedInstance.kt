/*
 * Lazily creates a single application-wide holder of the application context, using double-checked
 * locking.
 */
package j1

import android.content.Context

/** One instance shared by the whole application, made on the first call of [getInstance]. */
class SharedInstance private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: SharedInstance? = null

        @JvmStatic
        fun getInstance(context: Context): SharedInstance = instance ?: synchronized(this) {
            // The second check inside the lock stops two racing threads from each creating an
            // instance.
            instance ?: SharedInstance(context.applicationContext).also { instance = it }
        }
    }
}
