/*
 * Stateless helpers: one answers a Flutter method call with true, and the other forwards to
 * SharedInstance.getInstance.
 */
package app.util

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import j1.SharedInstance

/**
 * Helpers for replying to Flutter method calls and obtaining a shared instance.
 */
object ResultHelper {

    /**
     * Always replies with success(true).
     */
    fun replyTrue(result: MethodChannel.Result) {
        replySuccess(result)
    }

    /**
     * Returns whatever SharedInstance.getInstance gives for the context.
     */
    fun obtainInstance(context: Context): SharedInstance = fetchInstance(context)

    private fun replySuccess(result: MethodChannel.Result) = result.success(true)

    private fun fetchInstance(context: Context): SharedInstance = SharedInstance.getInstance(context)

}
