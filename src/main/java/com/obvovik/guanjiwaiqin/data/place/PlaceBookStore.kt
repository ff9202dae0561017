/*
 * Keeps saved places as one JSON list in a file in app storage. upsert loads the whole list,
 * changes it, and writes all of it back with save.
 */
package com.obvovik.guanjiwaiqin.data.place

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 本地收藏地点
 */
object PlaceBookStore {

    fun load(context: Context): List<SavedPlace> {
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return emptyList()
        // A parse failure or a file holding JSON null also gives an empty list.
        return runCatching {
            gson.fromJson<List<SavedPlace>>(file.readText(), object : TypeToken<List<SavedPlace>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, list: List<SavedPlace>) {
        val file = File(context.filesDir, FILE)
        file.writeText(gson.toJson(list))
    }

    fun upsert(context: Context, place: SavedPlace) {
        val cur = load(context).toMutableList()
        val idx = cur.indexOfFirst { it.id == place.id }
        // A place with an existing id keeps its position. A new place goes first, so adding one to
        // 50 stored places drops the last one.
        if (idx >= 0) cur[idx] = place else cur.add(0, place)
        save(context, cur.take(50))
    }

    private const val FILE = "place_book.json"
    private val gson = Gson()
}
