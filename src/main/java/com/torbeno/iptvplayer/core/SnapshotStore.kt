/*
 * Keeps one JSON file per subscription source, holding its channels, cached programme guide, EPG
 * lookup maps and fetch metadata. save stamps the data with a format version and swaps it in
 * through a temporary file. load decodes it back, rejecting other versions or files with no
 * channels, and deletes the file when parsing throws. remove and prune delete files by source id.
 */
package com.torbeno.iptvplayer.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** 订阅源快照（频道、节目单、EPG 映射等）的 JSON 文件存储，纯 org.json。
 *  读取失败时删除损坏的快照文件。 */
class SnapshotStore(context: Context) {

    private val dir = File(context.applicationContext.filesDir, "snapshots")

    /**
     * Returns null when there is no file, the version differs from FORMAT, there are no channels,
     * or any exception occurs; only the exception case deletes the file.
     */
    fun load(sourceId: String): Snapshot? { return try {
        val f = File(dir, "$sourceId.json")
        if (!f.isFile) return null
        val o = JSONObject(f.readText(Charsets.UTF_8))
        if (o.optInt("v", 0) != FORMAT) return null

        val channels = buildList {
            val arr = o.optJSONArray("channels") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped instead of failing the load; missing strings
                // become empty, and group gets the default label only when its key is absent.
                val c = arr.optJSONObject(i) ?: continue
                add(Channel(
                    id = c.optString("id"),
                    name = c.optString("name"),
                    group = c.optString("group", "未分组"),
                    logo = c.optString("logo"),
                    tvgId = c.optString("tvgId"),
                    url = c.optString("url"),
                    userAgent = c.optString("ua"),
                    referrer = c.optString("ref"),
                ))
            }
        }
        if (channels.isEmpty()) return null

        val programmes = buildMap<String, List<Programme>> {
            val pj = o.optJSONObject("programmes") ?: JSONObject()
            for (key in pj.keys()) {
                val arr = pj.optJSONArray(key) ?: continue
                val list = ArrayList<Programme>(arr.length())
                for (i in 0 until arr.length()) {
                    // Each programme is a positional array [start, stop, title, desc] as written
                    // by save; e.g. [1000, 1000, ...] is dropped because stop must exceed start,
                    // and missing times read as 0 and are dropped too.
                    val a = arr.optJSONArray(i) ?: continue
                    val s = a.optLong(0)
                    val e = a.optLong(1)
                    if (s > 0 && e > s) list.add(Programme(s, e, a.optString(2), a.optString(3)))
                }
                // Keys whose programmes were all rejected are left out, so every list in the map
                // is non-empty.
                if (list.isNotEmpty()) put(key, list)
            }
        }

        Snapshot(
            sourceId = sourceId,
            subscriptionUrl = o.optString("subscriptionUrl"),
            declaredEpgUrl = o.optString("declaredEpgUrl").takeIf { it.isNotBlank() },
            epgUrl = o.optString("epgUrl").takeIf { it.isNotBlank() },
            epgError = o.optString("epgError").takeIf { it.isNotBlank() },
            warnings = o.optJSONArray("warnings").toStringList(),
            epgByTvg = o.optJSONObject("epgByTvg").toStringMap(),
            epgByName = o.optJSONObject("epgByName").toStringMap(),
            programmes = programmes,
            channels = channels,
            fetchedAt = o.optLong("fetchedAt"),
        )
    } catch (e: Exception) {
        // Deleting a file that fails to parse means the next load finds no file instead of failing
        // again.
        runCatching { File(dir, "$sourceId.json").delete() }
        null
    } }

    /** 先写 .tmp 再 rename：中途被杀不会留下半截文件。 */
    fun save(snap: Snapshot) {
        // All errors are swallowed, so after a failed save the previous file stays in place and
        // the caller is not told.
        runCatching {
            if (!dir.isDirectory) dir.mkdirs()
            val o = JSONObject().apply {
                put("v", FORMAT)
                put("subscriptionUrl", snap.subscriptionUrl)
                put("declaredEpgUrl", snap.declaredEpgUrl ?: "")
                put("epgUrl", snap.epgUrl ?: "")
                put("epgError", snap.epgError ?: "")
                put("fetchedAt", snap.fetchedAt)
                put("channels", JSONArray().also { arr ->
                    snap.channels.forEach { ch ->
                        arr.put(JSONObject().apply {
                            put("id", ch.id)
                            put("name", ch.name)
                            put("group", ch.group)
                            put("logo", ch.logo)
                            put("tvgId", ch.tvgId)
                            put("url", ch.url)
                            put("ua", ch.userAgent)
                            put("ref", ch.referrer)
                        })
                    }
                })
                put("programmes", JSONObject().also { pj ->
                    snap.programmes.forEach { (tvgId, list) ->
                        pj.put(tvgId, JSONArray().also { arr ->
                            list.forEach { p ->
                                arr.put(JSONArray().apply {
                                    // The order must match load, which reads indices 0 to 3.
                                    put(p.start); put(p.stop); put(p.title)
                                    put(p.desc.take(80))      // 简介只缓存前 80 字
                                })
                            }
                        })
                    }
                })
                put("epgByTvg", snap.epgByTvg.toJsonObject())
                put("epgByName", snap.epgByName.toJsonObject())
                put("warnings", JSONArray(snap.warnings))
            }
            val tmp = File(dir, "${snap.sourceId}.json.tmp")
            tmp.writeText(o.toString(), Charsets.UTF_8)
            val dst = File(dir, "${snap.sourceId}.json")
            // If the rename fails, the old file is deleted and the rename is retried once; a
            // second failure is ignored, leaving the data in the .tmp file.
            if (!tmp.renameTo(dst)) { dst.delete(); tmp.renameTo(dst) }
        }
    }

    fun remove(sourceId: String) {
        runCatching { File(dir, "$sourceId.json").delete() }
    }

    /** 删除 id（文件名第一个点之前的部分）不在 keep 中的快照文件。 */
    fun prune(keep: Set<String>) {
        runCatching {
            // The id ignores every extension: abc.json.tmp also gives abc, so leftover temporary
            // files are removed along with their snapshot unless abc is kept.
            dir.listFiles()?.forEach { f ->
                val id = f.name.substringBefore('.')
                if (id !in keep) f.delete()
            }
        }
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // Blank entries are dropped; null gives an empty list.
        return buildList { for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add) }
    }

    private fun JSONObject?.toStringMap(): Map<String, String> {
        if (this == null) return emptyMap()
        return buildMap {
            // Entries with blank values are dropped; null gives an empty map.
            for (k in keys()) optString(k).takeIf { it.isNotBlank() }?.let { put(k, it) }
        }
    }

    private fun Map<String, String>.toJsonObject(): JSONObject =
        JSONObject().also { o -> forEach { (k, v) -> o.put(k, v) } }

    /**
     * Written as v by save; load ignores any file whose v differs.
     */
    private companion object { const val FORMAT = 1 }
}
