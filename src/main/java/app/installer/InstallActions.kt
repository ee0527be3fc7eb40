package app.installer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File

/** Class to do all the work inside of the  methods called by the engine  */
class InstallActions(
    private val appContext: Context,
    private val activity: Activity?
) :
    PluginRegistry.ActivityResultListener {
    /** Result of the pending install or remove request, answered in onActivityResult. */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Pins a home screen shortcut that opens the given link.
     * Send the result to dart part
     */
    @SuppressLint("RestrictedApi")
    fun addToHomescreen(
        name: String?,
        link: String?,
        iconPath: String?,
        deleteAfterRequest: Boolean?,
        result: MethodChannel.Result?
    ) {
        // With a null or empty name or link, no shortcut is requested and result is answered false.
        if (name != null && name.isNotEmpty() && link != null && link.isNotEmpty()) {
            // iconPath must be non-null here, because File throws NullPointerException for a null
            // path.
            val iconFile = File(iconPath)
            var iconBitmap: Bitmap? = null
            // A missing or undecodable icon file leaves iconBitmap null, so the shortcut is
            // requested without an icon.
            if (iconFile.exists()) {
                iconBitmap = BitmapFactory.decodeFile(iconPath)
            }
            val shortcutIntent =
                Intent()
            shortcutIntent.action = Intent.ACTION_VIEW
            shortcutIntent.data =
                Uri.parse(link)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The link is also the shortcut id, so repeated requests for the same link share one
            // id.
            val pinShortcutInfo =
                ShortcutInfoCompat.Builder(appContext, link)
                    .setShortLabel(name)
                    .setIntent(shortcutIntent)
                    .setIcon(if (iconBitmap != null) IconCompat.createWithBitmap(iconBitmap) else null)
                    .build()
            // With no callback IntentSender, result only carries the boolean from
            // requestPinShortcut, not whether the user accepted the pin.
            // The shortcut is only requested when there is a result to answer
            result?.success(
                ShortcutManagerCompat.requestPinShortcut(appContext, pinShortcutInfo, null)
            )

            // The bitmap is already decoded, so deleting the file does not affect the requested
            // shortcut.
            if (deleteAfterRequest == true && iconFile.exists()) {
                /// Remove the weblink icon from app cache
                iconFile.delete()
                Log.d(
                    "ADD_TO_HOMESCREEN",
                    "Weblink icon deleted with name: $name.png"
                )
            }
        } else {
            result?.success(false)
        }
    }

    /**
     * Method for read the received arguments and call the PackageManager for install packages
     * Send the result to dart part
     */
    fun installPackage(fileName: String?, result: MethodChannel.Result) {
        // A later install or remove call replaces this result before the earlier one is answered.
        pendingResult = result
        // fileName is relative to the cache folder. For example, "a.apk" gives
        // "<cacheDir>/Seldezo_appFiles/a.apk".
        val path =
            appContext.cacheDir.path + "/Seldezo_appFiles/" + fileName
        // This must match the FileProvider authority declared for this app. getUriForFile runs on
        // every API level and throws IllegalArgumentException when the file lies outside the
        // provider's configured paths.
        val authority =
            appContext.packageName + ".provider"
        val apkFile = File(path)
        val apkFileUri =
            FileProvider.getUriForFile(appContext, authority, apkFile)
        val promptInstall: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // New install intent for Android 10 +
            promptInstall = Intent(Intent.ACTION_INSTALL_PACKAGE)
            promptInstall.data = apkFileUri
            // Assigning flags replaces them, leaving only the read grant the installer needs to
            // open the content URI.
            promptInstall.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Install intent for Android Nougat +
            promptInstall = Intent(Intent.ACTION_VIEW)
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            promptInstall.data = apkFileUri
        } else {
            // Old intent for older version
            promptInstall = Intent(Intent.ACTION_VIEW)
            // Below Nougat the file is passed as a file URI with the package archive MIME type,
            // and apkFileUri is not used.
            promptInstall.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            promptInstall.setDataAndType(
                Uri.fromFile(File(path)),
                "application/vnd.android.package-archive"
            )
            // Request code 1 is matched in onActivityResult. With no activity nothing starts and
            // pendingResult stays set.
            activity?.startActivityForResult(promptInstall, 1)
            return
        }
        activity?.startActivityForResult(promptInstall, 1)
    }


    /**
     * Remove an app with package installer.
     */
    fun removePackage(packageName: String?, result: MethodChannel.Result) {
        pendingResult = result
        val promptRemove =
            Intent(Intent.ACTION_DELETE)
        // EXTRA_RETURN_RESULT asks the uninstaller to report a result code, and request code 2 is
        // matched in onActivityResult.
        promptRemove.data = Uri.parse("package:$packageName")
        promptRemove.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activity?.startActivityForResult(promptRemove, 2)
    }

    /**
     * Check the install and remove Intent results and return success or fail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        Log.d(
            "RESULT",
            "Result received for requestCode:" + requestCode + " with resultCode:" + resultCode + " with intent:" + intent
        )
        // Codes other than 1 and 2 return false and leave pendingResult untouched. Code 2 always
        // continues below the when: after an OK answer pendingResult is already null, so only the
        // log runs, and false is returned in both cases.
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                Log.d("INSTALL", "Activity.RESULT_OK")
                pendingResult?.success(true)
                // Clearing it keeps each result answered once.
                pendingResult = null
                return true
            } else {
                Log.d("INSTALL", "resultCode:$resultCode")
                Log.d("INSTALL", "Activity.RESULT_NOT_OK")
                pendingResult?.success(false)
                pendingResult = null
                return false
            }
            2 -> if (resultCode == Activity.RESULT_OK) {
                Log.d("REMOVE", "Activity.RESULT_OK")
                pendingResult?.success(true)
                pendingResult = null
            } else {
                Log.d("REMOVE", "resultCode:$resultCode")
            }
            else -> return false
        }
        Log.d("REMOVE", "Activity.RESULT_NOT_OK")
        pendingResult?.success(false)
        pendingResult = null
        return false
    }
}
