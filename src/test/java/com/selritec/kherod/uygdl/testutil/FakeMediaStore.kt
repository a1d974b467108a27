package com.selritec.kherod.uygdl.testutil

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** MediaStore for tests ("media"): rows per collection of any volume; selection "col = ? AND ..."; files at _data. */
class FakeMediaStore : ContentProvider() {
    val rows = mutableMapOf<String, MutableList<ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private fun find(uri: Uri, selection: String?, args: Array<out String>?): List<ContentValues> {
        val id = uri.lastPathSegment?.toLongOrNull()
        var n = 0
        val clauses = selection?.split(Regex(" and ", RegexOption.IGNORE_CASE)).orEmpty().map {
            val (col, value) = it.split("=").map(String::trim)
            col to if (value == "?") args!![n++] else value.trim('\'')
        }
        val table = uri.pathSegments.drop(1).filter { it.toLongOrNull() == null }.joinToString("/")
        return rows.getOrPut(table) { mutableListOf() }.filter { row ->
            (id == null || row.getAsLong("_id") == id) && clauses.all { (c, v) -> row.getAsString(c) == v }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues().apply { values?.let { putAll(it) }; put("_id", nextId) }
        rows.getOrPut(uri.pathSegments.drop(1).joinToString("/")) { mutableListOf() }.add(row)
        return ContentUris.withAppendedId(uri, nextId++)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        find(uri, selection, args).let { found ->
            val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
            MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        find(uri, selection, args).onEach { it.putAll(values) }.size

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        find(uri, selection, args).onEach { row -> rows.values.forEach { it.remove(row) } }.size

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = find(uri, null, null).first()
        val file = File(row.getAsString("_data") ?: "${context!!.cacheDir}/media_${row.getAsLong("_id")}")
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")

        fun values(name: String, path: String, durationMs: Long) = ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.DATA, path)
            put(MediaColumns.DURATION, durationMs)
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
    }
}

/** Idles the main looper until cond holds (work posted from other threads too); fails after ~5 s. */
fun waitFor(cond: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}
