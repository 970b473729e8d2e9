/*
 * Persists playback preferences in a private SharedPreferences file: the locked and last source,
 * the last channel per source, the decode mode, the engine choice and update settings. Every
 * per-channel store (last channel, engine memo, failure counts) is keyed by channelKey, so
 * changing its format leaves older entries unmatched. Engine memory is split per source into
 * string sets of tab-separated entries. rememberEngine records an engine that worked,
 * noteEngineFailure counts failures, and forgetEngine wipes a channel once the limit is reached.
 * All writes go through apply, so they are asynchronous.
 */
package com.torbeno.iptvplayer.core

import android.content.Context
import android.content.SharedPreferences

/** 播放偏好持久化：解码方案、上次源 id、上次频道 key、按频道记忆的播放引擎。 */
class PlaybackPrefs(context: Context) {

    /**
     * The application context is used so this object never holds on to a shorter-lived context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("iptv_playback", Context.MODE_PRIVATE)

    init {
        // Runs after prefs is set up only because the field is declared above this block; moving
        // the block higher would read an uninitialized property.
        migrateLegacyVlcOnly()
    }

    // 锁定源 id；null/空=不锁定
    var lockedSourceId: String?
        get() = prefs.getString(KEY_LOCKED, null)?.takeIf { it.isNotBlank() }
        set(v) = prefs.edit().putString(KEY_LOCKED, v).apply()

    // 上次选中源 id
    var lastSourceId: String?
        get() = prefs.getString(KEY_LAST_SOURCE, null)?.takeIf { it.isNotBlank() }
        set(v) = prefs.edit().putString(KEY_LAST_SOURCE, v).apply()

    /**
     * Reads the key written by setLastChannel; a blank value counts as absent.
     */
    fun lastChannel(sourceId: String): String? =
        prefs.getString("last_ch_$sourceId", null)?.takeIf { it.isNotBlank() }

    /**
     * Stores channelKey rather than the channel itself, so the channel has to be resolved again
     * through findLastChannel.
     */
    fun setLastChannel(sourceId: String, channel: Channel) =
        prefs.edit().putString("last_ch_$sourceId", channelKey(channel)).apply()

    /** 频道标识：优先 url（去 query），其次 tvg-id，最后名称。 */
    fun channelKey(ch: Channel): String {
        val u = ch.url.substringBefore('?').trim()
        if (u.isNotEmpty()) return "url:$u"
        if (ch.tvgId.isNotBlank()) return "tvg:${ch.tvgId}"
        // Reached only when both url and tvgId are blank; two such channels with the same name
        // share this key.
        return "name:${ch.name}"
    }

    /** 按 key 在当前频道列表中找出上次播放的频道（找不到返回 null）。 */
    fun findLastChannel(sourceId: String, channels: List<Channel>): Channel? {
        val key = lastChannel(sourceId) ?: return null
        // Tries the channel's current key first. The later passes let a stored tvg: or name: key
        // still match a channel whose url has since become non-empty.
        return channels.firstOrNull { channelKey(it) == key }
            ?: channels.firstOrNull { it.tvgId.isNotBlank() && "tvg:${it.tvgId}" == key }
            ?: channels.firstOrNull { "name:${it.name}" == key }
            ?: channels.firstOrNull { it.id == key } // 最后按 channel.id 匹配
    }

    // 解码方案（全局首选项）
    var decodeMode: DecodeMode
        get() = DecodeMode.of(prefs.getString(KEY_DECODE_MODE, null))
        set(v) = prefs.edit().putString(KEY_DECODE_MODE, v.key).apply()

    // 播放引擎首选项
    var playEngine: PlayEngine
        get() = PlayEngine.of(prefs.getString(KEY_PLAY_ENGINE, null))
        set(v) = prefs.edit().putString(KEY_PLAY_ENGINE, v.key).apply()

    /** 该频道记忆的可用引擎；"频道key\t引擎key" 集合，与 key 部分精确匹配。 */
    fun engineOf(sourceId: String, channel: Channel): PlayEngine? {
        val key = channelKey(channel)
        val line = engineMemo(sourceId).firstOrNull { it.startsWith("$key\t") } ?: return null
        // An unknown stored engine key parses to AUTO and is reported as no memory.
        return PlayEngine.of(line.substringAfter('\t')).takeIf { it != PlayEngine.AUTO }
    }

    /** 记住可用引擎，同频道旧记忆替换；顺带清该频道该引擎的失败计数。 */
    fun rememberEngine(sourceId: String, channel: Channel, engine: PlayEngine) {
        // AUTO is never stored, so engineOf only ever returns a concrete engine.
        if (engine == PlayEngine.AUTO) return
        val key = channelKey(channel)
        // Removes any earlier entry for this channel, so each channel key keeps at most one
        // remembered engine.
        val set = engineMemo(sourceId).filterNot { it.startsWith("$key\t") }.toMutableSet()
        set.add("$key\t${engine.key}")
        prefs.edit().putStringSet(memoKey(sourceId), set).apply()
        // A success resets the count for this engine only; counts for other engines stay.
        clearFailCount(sourceId, key, engine)
    }

    /** 忘记该频道记忆，同时清所有引擎的失败计数。 */
    fun forgetEngine(sourceId: String, channel: Channel) {
        val key = channelKey(channel)
        val set = engineMemo(sourceId).filterNot { it.startsWith("$key\t") }.toSet()
        prefs.edit().putStringSet(memoKey(sourceId), set).apply()
        // Each clearFailCount call reads the failure set again and writes it only if an entry was
        // removed.
        PlayEngine.entries.forEach { clearFailCount(sourceId, key, it) }
    }

    /** 记录某引擎失败：累计达阈值时擦除该频道记忆。 */
    fun noteEngineFailure(sourceId: String, channel: Channel, engine: PlayEngine) {
        if (engine == PlayEngine.AUTO) return
        val key = channelKey(channel)
        val n = failCount(sourceId, key, engine) + 1
        // With a limit of 2, the first failure stores a count of 1. The second reaches 2, wipes
        // the memo and all counts, and writes no new count.
        if (n >= ENGINE_FAIL_LIMIT) {
            forgetEngine(sourceId, channel)
            return
        }
        // Drops the old count line for this channel and engine first, so each pair keeps a single
        // count line.
        val set = failSet(sourceId)
            .filterNot { it.startsWith("$key\t${engine.key}\t") }
            .toMutableSet()
        set.add("$key\t${engine.key}\t$n")
        prefs.edit().putStringSet(failKey(sourceId), set).apply()
    }

    // ---- 引擎记忆实现（按源分桶；条目格式 "频道key\t引擎key" / "频道key\t引擎key\t计数"）----

    private fun engineMemo(sourceId: String): Set<String> =
        prefs.getStringSet(memoKey(sourceId), null)?.toSet() ?: emptySet()

    private fun failSet(sourceId: String): Set<String> =
        prefs.getStringSet(failKey(sourceId), null)?.toSet() ?: emptySet()

    private fun failCount(sourceId: String, key: String, engine: PlayEngine): Int {
        val line = failSet(sourceId).firstOrNull { it.startsWith("$key\t${engine.key}\t") } ?: return 0
        // The last tab-separated field is the count; a missing or non-numeric value reads as 0.
        return line.substringAfterLast('\t').toIntOrNull() ?: 0
    }

    private fun clearFailCount(sourceId: String, key: String, engine: PlayEngine) {
        val set = failSet(sourceId)
        val filtered = set.filterNot { it.startsWith("$key\t${engine.key}\t") }.toSet()
        // Skips the write when no entry matched.
        if (filtered.size != set.size) {
            prefs.edit().putStringSet(failKey(sourceId), filtered).apply()
        }
    }

    /**
     * Buckets are keyed by source id, so the same channel key under two sources has separate
     * memory and counts.
     */
    private fun memoKey(sourceId: String) = "engine_ok_$sourceId"
    private fun failKey(sourceId: String) = "engine_fail_$sourceId"

    private fun migrateLegacyVlcOnly() {
        // The flag limits the scan of every key to a single run per preference file.
        if (prefs.getBoolean(KEY_MIGRATED_ENGINE, false)) return
        // 清掉旧版 vlc_only_ 键，只执行一次
        val legacy = prefs.all.keys.filter { it.startsWith("vlc_only_") }
        // The removals and the flag share one editor, so they are applied together.
        prefs.edit().apply {
            legacy.forEach { remove(it) }
            putBoolean(KEY_MIGRATED_ENGINE, true)
        }.apply()
    }

    // key_up_next 开关（默认开）
    var keyUpNext: Boolean
        get() = prefs.getBoolean(KEY_UP_NEXT, true)
        set(v) = prefs.edit().putBoolean(KEY_UP_NEXT, v).apply()

    // OTA 更新：update.json 地址
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, null)?.takeIf { it.isNotBlank() }
            ?: "https://updates.example/release/update.json"
        set(v) = prefs.edit().putString(KEY_UPDATE_URL, v.trim()).apply()

    // 已展示过的最高 versionCode
    var lastSeenVersion: Int
        get() = prefs.getInt(KEY_LAST_SEEN, 0)
        set(v) = prefs.edit().putInt(KEY_LAST_SEEN, v).apply()

    private companion object {
        private const val KEY_LOCKED = "locked_source_id"
        private const val KEY_LAST_SOURCE = "last_source_id"
        private const val KEY_UP_NEXT = "key_up_next"
        private const val KEY_DECODE_MODE = "decode_mode"
        private const val KEY_PLAY_ENGINE = "play_engine"
        // This flag marks the legacy cleanup as done; renaming it makes the cleanup run again.
        private const val KEY_MIGRATED_ENGINE = "migrated_engine_memo_v1"
        // Counts go back to zero only when rememberEngine records this engine or forgetEngine
        // clears the channel.
        private const val ENGINE_FAIL_LIMIT = 2
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_LAST_SEEN = "last_seen_version"
    }
}
