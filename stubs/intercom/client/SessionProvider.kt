// Stand-in for another intercom client app installed on the device (an app, not rebuilt here): it
// shares its session through a content provider and answers permission requests by broadcast.
package intercom.client

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/** Answers content://<package>.intercom/session with one row holding [session]. */
class SessionProvider : ContentProvider() {
    @Volatile
    var session: Map<String, String?> = emptyMap()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (uri.path != "/session") return null
        return MatrixCursor(COLUMNS).apply { addRow(COLUMNS.map { session[it] }) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        val COLUMNS = arrayOf("serverUrl", "deviceUuid", "enrollmentUuid", "deviceToken", "deviceTokenId", "userUuid", "username", "password")
    }
}
