/*
 * Runs a content query by URI and closes the source.
 */
package query

import android.database.Cursor
import android.net.Uri

interface QuerySource {
    fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor?
    fun close()
}
