/*
 * An in-memory ContentProvider registered under the "media" authority, so tests can seed media
 * rows and the app's queries read them. Rows are grouped by the URI path without its volume
 * segment; insert copies the values with an increasing _id. query filters on a single equality
 * column and returns a MatrixCursor, while update and delete change nothing and return 0. waitFor
 * idles the main looper until a condition holds, and forgetViewModelFactory clears a static
 * factory by reflection.
 */
package com.selritec.kherod.uygdl.testutil

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test MediaStore ("media"): rows per collection, any volume ("video/media"); selection "col = ?" only. */
class FakeMediaStore : ContentProvider() {
    /**
     * Keyed by table(uri), for example "video/media".
     */
    val rows = mutableMapOf<String, MutableList<ContentValues>>()
    /**
     * One counter for all tables, starting at 1 and never reused.
     */
    private var nextId = 1L

    /**
     * Drops the first path segment, the volume, so that external/video/media and any other volume
     * map to "video/media".
     */
    private fun table(uri: Uri) = uri.pathSegments.drop(1).joinToString("/")

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Stores a copy, so later changes to the caller's ContentValues do not reach the stored
        // row.
        rows.getOrPut(table(uri)) { mutableListOf() }.add(ContentValues(values).apply { put("_id", nextId) })
        return ContentUris.withAppendedId(uri, nextId++)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Only the column name before "=" is used, and it is compared as a string with args[0]; a
        // null selection returns every row of the table.
        val col = selection?.substringBefore("=")?.trim()
        val found = rows[table(uri)].orEmpty().filter { col == null || it.getAsString(col) == args!![0] }
        // With no projection, the columns are every key found in the matched rows, in first-seen
        // order; a row missing a column gets null there.
        val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    companion object {
        /**
         * Registers the provider with Robolectric under "media" and returns it, so tests can also
         * call insert on it directly.
         */
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")

        fun values(name: String, path: String, durationMs: Long) = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.DATA, path)
            put(MediaColumns.DURATION, durationMs)
            // DATE_ADDED is stored in seconds, not milliseconds.
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
    }
}

/** Idles the main looper until cond holds; fails after ~5 s. */
fun waitFor(cond: () -> Boolean) {
    // Up to 250 rounds of idle, check and 20 ms sleep, about 5 s; the looper is idled once even if
    // the condition already holds.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

/** lifecycle 2.5's AndroidViewModelFactory keeps the first test's Application in a static field: forget it. */
fun forgetViewModelFactory() {
    // Sets the static sInstance field to null through reflection, so the next lookup builds a
    // factory for the current Application.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}
