/*
 * Checks how getSession finds a session among installed client apps. Each client serves its
 * session through a provider and may grant, deny or ignore the permission request. Package names
 * given in one call are tried in order until one grants, and failures come back as errors
 * identified by their message.
 */
package app.intercom

import example.FlutterHost
import example.INTERCOM
import intercom.client.SessionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeldezoIntercomPluginTest {
    private val host = FlutterHost()
    private val app = host.app
    /**
     * There is no deviceUuid, so that column is expected as null in the answer.
     */
    private val session = mapOf("serverUrl" to "https://intercom.demo.test", "deviceToken" to "token-1", "username" to "door")

    private fun getSession(packageName: String) = host.call(INTERCOM, "getSession", mapOf("packageName" to packageName))!!

    @Test
    fun getSessionAnswersTheSessionOfTheClientThatGrantsIt() {
        host.installIntercomClient("demo.client", session, grants = true)
        // The answer holds every provider column, with null where the session has no value.
        assertEquals(SessionProvider.COLUMNS.associateWith { session[it] }, getSession("demo.client").value)
    }

    @Test
    fun aDeniedOrUnansweredGrantTriesTheNextPackageAndFailsWhenNoneIsLeft() {
        host.installIntercomClient("demo.denies", session, grants = false)
        host.installIntercomClient("demo.silent", session, grants = null)
        host.installIntercomClient("demo.grants", session + ("username" to "hall"), grants = true)
        assertEquals("hall", (getSession("demo.denies;demo.silent;demo.grants").value as Map<*, *>)["username"])
        // Once the call is answered, none of the plugin's receivers stays registered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is IntercomBroadcastReceiver })
        // A denial on the only package named gives an error with this message.
        assertEquals("Permission denied", getSession("demo.denies").errorMessage)
    }

    @Test
    fun aSessionWithoutServerUrlOrNoKnownClientAnswersNoContent() {
        host.installIntercomClient("demo.client", session - "serverUrl", grants = true)
        assertEquals("No content", getSession("demo.client").errorMessage)
        // With * as the package name, the answer is No content as well.
        assertEquals("No content", getSession("*").errorMessage)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Any method other than getSession answers notImplemented.
        assertTrue(host.call(INTERCOM, "getDevice")!!.notImplemented)
    }
}
