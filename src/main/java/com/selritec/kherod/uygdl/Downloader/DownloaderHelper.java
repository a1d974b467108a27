/*
 * Makes a finished download visible through MediaStore by inserting a row that describes the file
 * at the download's path.
 */
package com.selritec.kherod.uygdl.Downloader;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.selritec.kherod.uygdl.model.ActiveDownload;

import java.io.File;

public class DownloaderHelper {

    /** Adds the finished file to MediaStore (audio files to the audio table) so the app's lists show it. */
    public static void saveVideoToMediaStore(Context context, ActiveDownload download) {
        File file = new File(download.getPath());
        String name = file.getName();
        // The extension is everything after the last dot, lowercased, so "song.MP3" gives "mp3"
        // and then "audio/mpeg". A name without a dot passes the whole name as the extension.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The size is read from disk at insert time and is 0 if the file is absent.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // An unknown type has a null mime, so it falls back to the video table.
        Uri table = mime != null && mime.startsWith("audio/")
                ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        context.getContentResolver().insert(table, values);
    }
}
