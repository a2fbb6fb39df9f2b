/*
 * Stand-in for the device's media store, which Robolectric lacks: rows inserted and queried back,
 * file content written and read through the resolver, and observers notified on insert.
 */
package com.fenrilor.sdk.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class StubMediaProvider : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id).also { context!!.contentResolver.notifyChange(it, null) }
    }

    /**
     * The selection, its arguments and the sort order are ignored here. The system media provider
     * filters and sorts by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection ?: arrayOf(BaseColumns._ID)).apply {
            val id = uri.lastPathSegment?.toLongOrNull()
            rows.filterKeys { id == null || it == id }.forEach { (rowId, values) ->
                addRow(columnNames.map { if (it == BaseColumns._ID) rowId else values.get(it) })
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            File(context!!.cacheDir, "media_${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode)
        )

    override fun getType(uri: Uri) =
        rows[uri.lastPathSegment?.toLongOrNull()]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /**
     * Nothing is deleted here and 0 is returned. The system media provider removes the matching
     * rows.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        fun install(): StubMediaProvider =
            Robolectric.setupContentProvider(StubMediaProvider::class.java, MediaStore.AUTHORITY)
    }
}
