/*
 * Exercises the installer plugin through its Dart channel with a real activity binding. Install
 * and remove replies wait for onActivityResult with their request code, so those tests send,
 * inspect the started intent, then feed a result. addToHomescreen answers at once and is checked
 * against the pinned shortcuts. Calls made before an activity is attached fail.
 */
package app.installer

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import example.FlutterHost
import example.INSTALLER
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallPackagePluginTest {
    private val host = FlutterHost()
    private val app = host.app
    /**
     * A getter, so each read sees the shortcuts pinned so far.
     */
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts

    @Test
    fun callsBeforeAnActivityIsAttachedFailWithInitFailed() {
        assertEquals("init_failed", host.call(INSTALLER, "removePackage", mapOf("packageName" to "demo.notes"))?.errorCode)
    }

    @Test
    fun installPackageStartsTheInstallerOnAProviderUriAndOnlyItsRequestCodeAnswers() {
        // One test alone asks FileProvider for a uri: it keeps the first cache folder it is given.
        val activity = host.attachActivity()
        // The apk must exist in this cache subfolder, which the asserted uri below shows under
        // app_files.
        File(app.cacheDir, "Seldezo_appFiles/notes.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        val install = host.send(INSTALLER, "installPackage", mapOf("packageName" to "notes.apk"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        assertEquals("content://app.plugins.provider/app_files/notes.apk", started.intent.data.toString())
        // A result with a foreign request code must leave the install reply pending.
        host.activityBinding.onActivityResult(7, Activity.RESULT_OK, null)
        // A short wait is enough here: null means nothing was answered.
        assertNull(install.await(100))
        // onActivityResult returns true when the plugin takes the result for request code 1.
        assertTrue(host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null))
        assertEquals(true, install.await()?.value)
        val cancelled = host.send(INSTALLER, "installPackage", mapOf("packageName" to "notes.apk"))
        // With RESULT_CANCELED, onActivityResult returns false, yet the pending reply is still
        // answered, with false.
        assertFalse(host.activityBinding.onActivityResult(1, Activity.RESULT_CANCELED, null))
        assertEquals(false, cancelled.await()?.value)
    }

    @Test
    fun removePackageStartsTheUninstallerAndAnswersItsResult() {
        val activity = host.attachActivity()
        // Removal uses request code 2, and its data uri is package: followed by the name.
        val remove = host.send(INSTALLER, "removePackage", mapOf("packageName" to "demo.notes"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        assertEquals(Intent.ACTION_DELETE, started.intent.action)
        assertEquals("package:demo.notes", started.intent.data.toString())
        host.activityBinding.onActivityResult(2, Activity.RESULT_OK, null)
        assertEquals(true, remove.await()?.value)
    }

    @Test
    fun addToHomescreenPinsAShortcutForTheLinkAndDeletesTheIcon() {
        host.attachActivity()
        // The icon's content plays no part in the assertions; only its deletion is checked.
        val icon = File(app.cacheDir, "icon.png").apply { writeBytes(ByteArray(8)) }
        val reply = host.call(INSTALLER, "addToHomescreen",
            mapOf("name" to "Notes", "link" to "https://notes.demo.test", "iconPath" to icon.path, "deleteAfterRequest" to true))
        assertEquals(true, reply?.value)
        // The shortcut id is the link itself.
        assertEquals(listOf("https://notes.demo.test"), shortcuts.map { it.id })
        assertFalse(icon.exists())
    }

    @Test
    fun addToHomescreenWithoutANameOrLinkPinsNothingAndAnswersFalse() {
        host.attachActivity()
        // An empty name or link is answered with false rather than an error, and nothing is
        // pinned.
        assertEquals(false, host.call(INSTALLER, "addToHomescreen", mapOf("name" to "", "link" to "https://notes.demo.test"))?.value)
        assertEquals(false, host.call(INSTALLER, "addToHomescreen", mapOf("name" to "Notes", "link" to ""))?.value)
        assertTrue(shortcuts.isEmpty())
    }
}
