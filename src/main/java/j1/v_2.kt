package j1

import android.content.Context

/** One instance shared by the whole application, made on the first call of [i]. */
class v_2 private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: v_2? = null

        @JvmStatic
        fun i(context: Context): v_2 = instance ?: synchronized(this) {
            instance ?: v_2(context.applicationContext).also { instance = it }
        }
    }
}
