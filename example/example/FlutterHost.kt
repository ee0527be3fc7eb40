// The Flutter app's part under Robolectric, for the example and the tests: the engine with the three
// plugins attached as a plugin registrant attaches them, the Dart calls, the background Dart dispatcher,
// and the job scheduler that runs RegionService on the work that was enqueued for it.
package example

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.installer.InstallPackagePlugin
import app.intercom.SeldezoIntercomPlugin
import intercom.client.PermissionReceiver
import intercom.client.SessionProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import io.seldezo.rltn_geofence.RegionService
import io.seldezo.rltn_geofence.RltnGeofencePlugin
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/**
 * These are the channel names the three plugins answer on.
 */
const val INTERCOM = "seldezo_intercom"
const val INSTALLER = "seldezo_native/android_install_package"
const val GEOFENCE = "rltn_geofence"
/**
 * Only the dispatcher handle is registered with FlutterCallbackInformation in FlutterHost's init.
 * The callback handle just travels as the first element of each event.
 */
const val DISPATCHER_HANDLE = 7001L
const val CALLBACK_HANDLE = 7002L

/** What Dart gets back from a platform call. */
data class Reply(val value: Any? = null, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
    /**
     * Used when a reply is printed: notImplemented wins, then an error, and otherwise the value.
     */
    override fun toString() = if (notImplemented) "not implemented" else if (errorCode != null) "error $errorCode: $errorMessage" else "$value"
}

/**
 * A MethodChannel.Result that records its one answer so a test can wait for it.
 */
class PendingReply : MethodChannel.Result {
    /**
     * await polls this field in a loop, and volatile makes a write from another thread visible to
     * it.
     */
    @Volatile
    var reply: Reply? = null

    override fun success(result: Any?) { reply = Reply(result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(errorCode = errorCode, errorMessage = errorMessage) }

    override fun notImplemented() { reply = Reply(notImplemented = true) }

    /** Runs the main thread until the reply has come, or [millis] have passed. */
    fun await(millis: Long = 10_000): Reply? {
        // The deadline is in wall-clock time. A reply that never comes yields null, which
        // InstallPackagePluginTest uses to show that a foreign request code answers nothing.
        val until = System.currentTimeMillis() + millis
        while (reply == null && System.currentTimeMillis() < until) {
            // Each pass drains the main looper, where replies may be posted.
            shadowOf(Looper.getMainLooper()).idle()
            // A short sleep lets work on other threads progress between passes.
            Thread.sleep(5)
        }
        return reply
    }
}

class FlutterHost(val app: Application = RuntimeEnvironment.getApplication()) {
    /**
     * The Dart side of every channel, and the same messenger is given to each plugin below.
     */
    val dart = FlutterEngine(app).dartExecutor.binaryMessenger
    val plugins: List<FlutterPlugin> = listOf(SeldezoIntercomPlugin(), InstallPackagePlugin(), RltnGeofencePlugin())
    /**
     * Set by attachActivity. Reading it before that throws, because the property is lateinit.
     */
    lateinit var activityBinding: ActivityPluginBinding

    /** What the background Dart dispatcher received on regionEventBackground. */
    val events = CopyOnWriteArrayList<Any?>()

    init {
        // Each host is a new app process: RegionService's process-wide background engine and queue start anew.
        RegionService::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
        (RegionService::class.java.getDeclaredField("pendingEvents").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        (RegionService::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // Work left from an earlier test would otherwise be run by this host's runRegionService.
        WorkRecordingJobScheduler.work.clear()
        // Plays the background Dart entry point. When an engine runs this handle, it listens on
        // regionEventBackground and then reports RegionService.initialized.
        FlutterCallbackInformation.register(DISPATCHER_HANDLE) { messenger ->
            messenger.listen("regionEventBackground") { call -> events.add(call.arguments) }
            // Until this message arrives, events wait in the service's queue, as RegionEventsTest
            // shows. The reply is never awaited.
            messenger.call("regionEventBackground", "RegionService.initialized", null, PendingReply())
        }
        // All plugins share one messenger, so one host stands for one engine.
        plugins.forEach { it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart)) }
    }

    /** The device's part: another intercom client app is installed, which grants [session] to this app or not, or never answers (null). */
    fun installIntercomClient(packageName: String, session: Map<String, String?>, grants: Boolean?) {
        // Only the package itself is registered, with no components.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        // The provider's authority is the package name plus .intercom, and it serves the values of
        // session.
        Robolectric.setupContentProvider(SessionProvider::class.java, "$packageName.intercom").session = session
        // The receiver answers uri permission requests with the granted set, which is empty when
        // grants is false.
        if (grants != null) app.registerReceiver(PermissionReceiver(packageName, if (grants) setOf(app.packageName) else emptySet()),
            IntentFilter("$packageName.intercom.requestUriPermission"))
    }

    fun attachActivity(): Activity {
        // setup drives the activity through creation to resumed before any plugin sees it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activityBinding = ActivityPluginBinding(activity)
        // Only plugins that implement ActivityAware are attached. They get activity results
        // through activityBinding.
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
        return activity
    }

    /** A Dart call; like each message from Dart it comes in on the main thread after what is queued there. */
    fun send(channel: String, method: String, arguments: Any? = null): PendingReply {
        // Idling first runs whatever is already queued, so this call is handled after it.
        shadowOf(Looper.getMainLooper()).idle()
        return PendingReply().also { dart.call(channel, method, arguments, it) }
    }

    /**
     * Sends and then waits, returning null if no reply comes within millis.
     */
    fun call(channel: String, method: String, arguments: Any? = null, millis: Long = 10_000) = send(channel, method, arguments).await(millis)

    /** The job scheduler's part: RegionService handles each enqueued work item, then Dart runs. */
    fun runRegionService() {
        // Runs the main-thread tasks that are already due, so any work they enqueue is included.
        shadowOf(Looper.getMainLooper()).idle()
        // Created as Android creates it, with no run of the main thread between onCreate and the work.
        val service = Robolectric.buildService(RegionService::class.java).get().apply { onCreate() }
        // onHandleWork is not public, so it is reached through reflection.
        val onHandleWork = RegionService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        // Work is taken oldest first. Work enqueued while the loop runs is handled before it ends.
        while (WorkRecordingJobScheduler.work.isNotEmpty()) onHandleWork.invoke(service, WorkRecordingJobScheduler.work.removeAt(0))
        // Delivers to Dart what the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Robolectric's job scheduler, which also keeps the work that JobIntentService enqueues. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkRecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Records only the intent. The job still goes to Robolectric's scheduler, so its own
     * bookkeeping is unchanged.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        WorkRecordingJobScheduler.work.add(work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * It is static so FlutterHost and the tests can reach it without the shadow instance, and
         * FlutterHost's init clears it.
         */
        val work = CopyOnWriteArrayList<Intent>()
    }
}
