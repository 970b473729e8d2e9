/*
 * Stores the whole source list as one JSON array string under a single preference key. put and
 * remove each read the full list, change it and rewrite it all.
 */
package com.torbeno.iptvplayer.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 订阅源列表持久化（SharedPreferences JSON）。 */
class SourceStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("iptv_sources", Context.MODE_PRIVATE)

    fun list(): List<Source> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // Unparseable stored JSON yields an empty list, while a single bad entry is skipped on its
        // own.
        val arr = try { JSONArray(raw) } catch (e: Exception) { return emptyList() }
        return (0 until arr.length()).mapNotNull { i ->
            runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull()
        }
    }

    fun put(source: Source) {
        val list = list().toMutableList()
        val idx = list.indexOfFirst { it.id == source.id }
        // Upsert by id: an existing source keeps its position, and a new one is appended.
        if (idx >= 0) list[idx] = source else list.add(source)
        write(list)
    }

    fun remove(id: String) = write(list().filterNot { it.id == id })

    private fun write(items: List<Source>) {
        val arr = JSONArray()
        items.forEach { arr.put(toJson(it)) }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(s: Source) = JSONObject().apply {
        put("id", s.id); put("name", s.name); put("url", s.url); put("epgUrl", s.epgUrl)
        put("demo", s.demo); put("addedAt", s.addedAt); put("lastOk", s.lastOk)
        put("channelCount", s.channelCount)
    }

    /**
     * Missing fields fall back to defaults; addedAt becomes 0 here, not the current time.
     */
    private fun fromJson(o: JSONObject) = Source(
        id = o.optString("id"), name = o.optString("name"), url = o.optString("url"),
        epgUrl = o.optString("epgUrl"), demo = o.optBoolean("demo", false),
        addedAt = o.optLong("addedAt", 0L), lastOk = o.optLong("lastOk", 0L),
        channelCount = o.optInt("channelCount", 0),
    )

    private companion object { const val KEY = "sources_json" }
}
