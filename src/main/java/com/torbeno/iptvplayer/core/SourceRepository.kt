/*
 * Keeps the list of playlist sources, the locked and last-used choice, and a per-source snapshot
 * of parsed channels and programme guide. Sources live in SourceStore and are republished through
 * the sources flow after every write. Snapshots sit in an in-memory map backed by SnapshotStore on
 * disk. loadCached serves a snapshot with no network access, while refresh downloads and parses
 * the playlist, tries guide candidates in order, trims programmes and writes the result to memory,
 * disk and the store. update and remove drop all cached data for the id, so later loads cannot
 * return the old content.
 */
package com.torbeno.iptvplayer.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 多订阅源仓库 + 内存快照缓存 + 锁定源。后台刷新写缓存，读缓存零网络秒开。
 *  - 秒开入口：[loadCached]（命中即返，未命中返回 null）。
 *  - 刷新入口：[refresh]（拉 M3U + 自动发现/加载 EPG，写入缓存）。
 *  - 锁定源 id 同时持久化；没有源时返回 null → App 引导导入。
 */
class SourceRepository(
    private val store: SourceStore,
    val prefs: PlaybackPrefs,
    private val snapshots: SnapshotStore,
) {
    /**
     * Seeded once from the store; each mutation re-reads store.list() instead of editing the list,
     * so the flow mirrors what the store holds.
     */
    private val _sources = MutableStateFlow(store.list())
    val sources: StateFlow<List<Source>> = _sources.asStateFlow()

    /**
     * Starts null; the init block fills it only if the saved id still matches an existing source.
     */
    private val _lockedId = MutableStateFlow<String?>(null)
    val lockedId: StateFlow<String?> = _lockedId.asStateFlow()

    /** 内存缓存：先查它（命中零网络），未命中才读磁盘快照 → App 重启后秒开，过期再后台刷新。 */
    private val cache = ConcurrentHashMap<String, Snapshot>()

    /** 秒开缓存时间戳（毫秒）。读磁盘快照也能知道它新不新鲜，决定要不要后台刷新。 */
    private val fetchedAt = ConcurrentHashMap<String, Long>()

    /** 每次 update / remove 清缓存时加一：刷新期间源被改或删，刷新结果不再写回。 */
    private val drops = ConcurrentHashMap<String, Int>()

    private companion object {
        /** 订阅/节目单超过这个时长就算不新鲜（24 小时）。 */
        const val FRESH_MS: Long = 24 * 60 * 60 * 1000L
        // Fallback guide addresses, tried only when the source has no guide URL of its own, after
        // any auto-discovered one.
        val BUILTIN_EPG = listOf(
            "http://epg.51zmt.top:8000/e.xml",
            "https://laobaiepg.laobaitv.net/guide_mainland.xml",
            "https://epg.pw/xmltv/epg_CN.xml",
        )
    }

    init {
        val saved = prefs.lockedSourceId
        // A saved locked id whose source no longer exists leaves the flow null, and the next line
        // clears the stale preference so it is not read again on the next launch.
        _lockedId.value = saved?.takeIf { id -> _sources.value.any { it.id == id } }
        if (saved != null && _lockedId.value == null) prefs.lockedSourceId = null
        // 清理孤儿快照（只留在订阅列表里的，防磁盘/内存膨胀）
        val keep = _sources.value.map { it.id }.toSet()
        // Snapshots for ids outside the current source list are pruned.
        snapshots.prune(keep)
    }

    /** 秒开：有快照就先给出（零网络），没有返回 null（UI 引导去刷新/导入）。
     *  内存没有 → 读磁盘快照（跨 App 重启秒开）；还没有才返回 null。IO 线程读盘不卡 UI。 */
    suspend fun loadCached(id: String): RefreshResult? = withContext(Dispatchers.IO) {
        // A memory hit returns without touching disk.
        cache[id]?.let { return@withContext it.toResult() }
        val snap = snapshots.load(id) ?: return@withContext null
        // A disk hit is promoted into both maps, so isStale and cacheAge see its timestamp
        // afterwards.
        cache[id] = snap
        fetchedAt[id] = snap.fetchedAt
        snap.toResult()
    }

    /** 这个源的节目单/订阅是不是过期了（>24h 没刷新）。无缓存 = 算过期。 */
    fun isStale(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // Checks the timestamp map first, then the snapshot's own time, and a missing record
        // counts as stale. With a snapshot 25 hours old, now - at is 90,000,000, above FRESH_MS of
        // 86,400,000, so this returns true; exactly 24 hours is still fresh.
        val at = fetchedAt[id] ?: cache[id]?.fetchedAt ?: return true
        return (now - at) > FRESH_MS
    }

    /** 这个源最后一次刷新距今多少毫秒（无记录返回 -1）。 */
    fun cacheAge(id: String, now: Long = System.currentTimeMillis()): Long {
        // -1 separates "never fetched" from an age of 0.
        val at = fetchedAt[id] ?: cache[id]?.fetchedAt ?: return -1
        return now - at
    }

    // —— 订阅 CRUD ——

    fun add(name: String, url: String, epgUrl: String = ""): Source? {
        // A URL that normalizeSourceUrl rejects returns null and nothing is stored.
        val normalized = M3uParser.normalizeSourceUrl(url) ?: return null
        val s = Source(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { "未命名源" },
            url = normalized,
            epgUrl = epgUrl.trim(),
        )
        store.put(s)
        _sources.value = store.list()
        return s
    }

    /** 编辑已有订阅的名称 / 地址 / 节目单。保留 id；缓存清掉，刷新时重新拉取。 */
    fun update(id: String, name: String, url: String, epgUrl: String): Source? {
        // An unknown id or a rejected URL returns null and leaves store and caches untouched. A
        // blank name keeps the old one, but a blank epgUrl clears it.
        val old = _sources.value.firstOrNull { it.id == id } ?: return null
        val normalized = M3uParser.normalizeSourceUrl(url) ?: return null
        val updated = old.copy(
            name = name.trim().ifBlank { old.name },
            url = normalized,
            epgUrl = epgUrl.trim(),
        )
        store.put(updated)
        // 旧缓存作废，下次进入后台刷新拉新源
        dropCache(id)
        _sources.value = store.list()
        return updated
    }

    fun remove(id: String) {
        store.remove(id)
        dropCache(id)
        _sources.value = store.list()
        // Persisted locked and last-used references to the removed id are cleared so they do not
        // outlive it.
        if (_lockedId.value == id) setLocked(null)
        if (prefs.lastSourceId == id) prefs.lastSourceId = null
    }

    /** 清掉某源的全部缓存（内存 + 磁盘）。删源 / 换地址前后都要调，防幽灵数据。 */
    private fun dropCache(id: String) {
        cache.remove(id)
        fetchedAt.remove(id)
        snapshots.remove(id)
        drops.merge(id, 1, Int::plus)
    }

    fun setLocked(id: String?) {
        prefs.lockedSourceId = id
        _lockedId.value = id
    }

    fun markUsed(id: String) { prefs.lastSourceId = id }

    /**
     * 当前该用的源（用于打开 App 时）：锁定 → 最近用 → 第一个。
     * 没源返回 null。
     */
    fun activeSource(): Source? {
        val all = _sources.value
        // Each step falls through when its id is not in the current list; an empty list yields
        // null.
        _lockedId.value?.let { lid -> all.find { it.id == lid }?.let { return it } }
        prefs.lastSourceId?.let { lid -> all.find { it.id == lid }?.let { return it } }
        return all.firstOrNull()
    }

    // —— 刷新：拉取解析并写缓存（EPG 自动发现 + 分级行数上限）——

    suspend fun refresh(id: String): Result<RefreshResult> = withContext(Dispatchers.IO) {
        // Every thrown error, such as an unknown id or a playlist with no channels, becomes a
        // failed Result. Guide errors are caught per candidate and never fail the refresh.
        runCatching {
            val dropped = drops[id]
            val source = _sources.value.find { it.id == id }
                ?: throw IllegalArgumentException("订阅源不存在")

            // 1. 拉取 + 解析，收集本源频道范围（用于按需过滤节目单）
            val playlist = M3uParser.parse(Network.text(source.url))
            // 空订阅保护：拉取到但零频道=订阅错了或失效，不能继续保存空清单
            if (playlist.channels.isEmpty()) error("订阅内容里没有解析到频道")

            // 2. 解析 EPG：用户填的优先，empty 则自动发现
            var epgUrl = source.epgUrl
            // Example: with no user guide URL and a playlist that declares X, the candidates are X
            // followed by the built-ins other than X. A user-entered URL is the only candidate.
            if (epgUrl.isBlank()) {
                epgUrl = M3uParser.resolveEpgUrl(source.url, playlist.declaredEpgUrl) ?: ""
            }
            // Trimmed tvg ids and channel names let the guide parser keep only matching channels.
            val loadedIds = playlist.channels.map { it.tvgId.trim() }.filter(String::isNotEmpty).toSet()
            val loadedNames = playlist.channels.map { it.name }.toSet()
            // Low-RAM devices get the smaller limit, passed to every Network.stream call.
            val epgMax = if (Diag.isLowRam()) Network.EPG_MAX_BYTES_LOW_RAM else Network.EPG_MAX_BYTES

            // 候选：用户填的 > M3U 自带的；用户没填时再追加内置兜底
            val candidates = buildList {
                if (epgUrl.isNotBlank()) add(epgUrl)
                if (source.epgUrl.isBlank()) BUILTIN_EPG.filter { it != epgUrl }.forEach(::add)
            }

            var epg: Epg? = null
            var epgErr: String? = null
            for (c in candidates) {
                try {
                    var r = Network.stream(c, epgMax) { XmltvParser.parseStream(it, loadedIds, loadedNames) }
                    // A filtered parse with no programmes is retried by downloading and parsing
                    // the same URL again without filters.
                    if (r.programmes.isEmpty() && (loadedIds.isNotEmpty() || loadedNames.isNotEmpty())) {
                        r = Network.stream(c, epgMax) { XmltvParser.parseStream(it) }   // 不过滤再试一次
                    }
                    // Still empty: the error is recorded and the next candidate is tried.
                    if (r.programmes.isEmpty()) { epgErr = "节目单里没有能对上本源频道的节目"; continue }
                    epg = r
                    // The winning address replaces epgUrl, so the snapshot and store record the
                    // one that worked.
                    epgUrl = c
                    epgErr = null
                    break
                } catch (t: Throwable) {
                    // The message is cut to 80 characters. If every candidate fails, epg stays
                    // null and the last error is saved.
                    epgErr = t.message?.take(80) ?: t.javaClass.simpleName
                }
            }

            // An edit or removal during the download makes this result stale: nothing is written.
            if (drops[id] != dropped) error("刷新期间订阅源已被修改或删除")
            // 3. 写入缓存（行数上限按记录总数均摊，总量别爆内存）
            val now = System.currentTimeMillis()
            val snapshot = Snapshot(
                sourceId = source.id,
                subscriptionUrl = source.url,
                declaredEpgUrl = playlist.declaredEpgUrl,
                epgUrl = epgUrl.ifBlank { null },
                epgError = epgErr,
                warnings = playlist.warnings,
                epgByTvg = epg?.channels ?: emptyMap(),
                epgByName = epg?.byName ?: emptyMap(),
                programmes = trimProgrammes(epg, now),
                // 快照里不存频道的当前/下一节目信息
                channels = playlist.channels.map {
                    // Now/next fields are blanked before saving.
                    it.copy(current = "", currentStart = 0L, currentStop = 0L, next = "")
                },
                fetchedAt = now,
            )
            // Memory, timestamp map and disk snapshot all share the same now.
            cache[id] = snapshot
            fetchedAt[id] = now
            snapshots.save(snapshot)   // App 重启后无需联网即可秒开

            // 自动发现命中的节目单地址记住；源自带 EPG 则沿用源的
            store.put(source.copy(
                epgUrl = if (source.epgUrl.isBlank() && epg != null) epgUrl else source.epgUrl,
                lastOk = now,
                channelCount = snapshot.channels.size,
            ))
            // Republished after the store write, so channelCount and lastOk show in the flow.
            _sources.value = store.list()
            snapshot.toResult(now)
        }
    }

    private fun trimProgrammes(epg: Epg?, now: Long): Map<String, List<Programme>> {
        if (epg == null) return emptyMap()
        // 只留近 2 小时 + 未来的节目，过期的不存
        val cutoff = now - 7_200_000L
        // Programmes that stopped more than two hours before now are dropped, and channels left
        // empty are removed.
        val merged = epg.programmes.map { (k, v) -> k to v.filter { it.stop >= cutoff } }
            .filter { it.second.isNotEmpty() }
        if (merged.isEmpty()) return emptyMap()
        // 总条数预算均摊到每台（内存友好）
        val totalCap = if (Diag.isLowRam()) 3000 else 12000
        // Per-channel cap: with 300 channels, 12000/300 = 40, kept between 8 and 60, giving 40;
        // with 2000 channels the floor gives 8; on low RAM with 100 channels, 3000/100 = 30 is
        // clipped to 20.
        val perCh = minOf(if (Diag.isLowRam()) 20 else 60, maxOf(8, totalCap / merged.size))
        val out = LinkedHashMap<String, List<Programme>>()
        // Sorting by start first makes take keep the earliest remaining programmes.
        for ((k, v) in merged) out[k] = v.sortedBy { it.start }.take(perCh)
        return out
    }
}
