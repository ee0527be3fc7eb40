/*
 * Turns a permission-reply broadcast into a boolean on a channel, which IntercomContentResolver
 * awaits with a timeout.
 */
package app.intercom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A  receiver to receive broadcasts from other Intercom clients.
 */
class IntercomBroadcastReceiver(private val channel: Channel<Boolean>, private val dispatcher: CoroutineDispatcher = Dispatchers.IO) :
    BroadcastReceiver(),
    CoroutineScope by MainScope() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // onReceive cannot suspend, so the send runs in a coroutine on the injected dispatcher and
        // suspends until the resolver receives.
        launch(dispatcher) {
            // A null intent or a missing "granted" extra both count as a denial.
            channel.send(intent?.getBooleanExtra("granted", false) ?: false)
        }
    }
}
