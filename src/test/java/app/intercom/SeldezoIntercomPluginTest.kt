package app.intercom

import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import example.FlutterHost
import example.INTERCOM
import intercom.client.PermissionReceiver
import intercom.client.SessionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeldezoIntercomPluginTest {
    private val host = FlutterHost()
    private val app = host.app
    private val session = mapOf("serverUrl" to "https://intercom.demo.test", "deviceToken" to "token-1", "username" to "door")

    /** Another intercom client app on the device, which grants the session to this app or not. */
    private fun installClient(packageName: String, session: Map<String, String?>, grants: Boolean) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        Robolectric.setupContentProvider(SessionProvider::class.java, "$packageName.intercom").session = session
        app.registerReceiver(PermissionReceiver(packageName, if (grants) setOf(app.packageName) else emptySet()),
            IntentFilter("$packageName.intercom.requestUriPermission"))
    }

    private fun getSession(packageName: String) = host.call(INTERCOM, "getSession", mapOf("packageName" to packageName))!!

    @Test
    fun getSessionAnswersTheSessionOfTheClientThatGrantsIt() {
        installClient("demo.client", session, grants = true)
        assertEquals(SessionProvider.COLUMNS.associateWith { session[it] }, getSession("demo.client").value)
    }

    @Test
    fun aDeniedGrantTriesTheNextPackageAndFailsWhenNoneIsLeft() {
        installClient("demo.denies", session, grants = false)
        installClient("demo.grants", session + ("username" to "hall"), grants = true)
        assertEquals("hall", (getSession("demo.denies;demo.grants").value as Map<*, *>)["username"])
        assertEquals("Permission denied", getSession("demo.denies").errorMessage)
    }

    @Test
    fun aSessionWithoutServerUrlOrNoKnownClientAnswersNoContent() {
        installClient("demo.client", session - "serverUrl", grants = true)
        assertEquals("No content", getSession("demo.client").errorMessage)
        assertEquals("No content", getSession("*").errorMessage)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertTrue(host.call(INTERCOM, "getDevice")!!.notImplemented)
    }
}
