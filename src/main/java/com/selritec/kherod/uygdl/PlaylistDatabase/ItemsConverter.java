/*
 * Room type converter that turns a playlist's item list into one JSON text column and back,
 * through a single shared Gson instance.
 */
package com.selritec.kherod.uygdl.PlaylistDatabase;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selritec.kherod.uygdl.model.PlaylistItem;

import java.util.ArrayList;

/** Stores a playlist's items as one JSON column. */
public class ItemsConverter {
    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fromItems(ArrayList<PlaylistItem> items) {
        // An empty list is stored as "[]".
        return GSON.toJson(items);
    }

    @TypeConverter
    public static ArrayList<PlaylistItem> toItems(String json) {
        // The TypeToken keeps the element type, so Gson builds PlaylistItem objects rather than
        // generic maps.
        return GSON.fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() { }.getType());
    }
}
