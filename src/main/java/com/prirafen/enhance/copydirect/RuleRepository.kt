/*
 * Fetches the shared rule catalog from a GitHub repository, optionally through a configured HTTPS
 * mirror, and keeps one JSON file per rule under the app's files directory. `list` runs on a
 * background worker and first resolves the latest commit on main. It then reads that commit's
 * recursive tree and downloads each qualifying JSON blob from the same commit. Each rule is
 * validated, written to the cache when needed, and posted to the main thread along with the final
 * result. `cached` reads the stored files back without any network access, and `retire` drops
 * callbacks still waiting on the main thread.
 */
package com.prirafen.enhance.copydirect

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import com.prirafen.enhance.config.Config
import com.prirafen.enhance.xposed.HostWorkers
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.FutureTask
import org.json.JSONObject

/** Downloads of the shared rule catalog, pinned to the repository's latest commit. */
object RuleRepository {
    private const val REPO = "example-owner/PrirafenEnhance-modules"
    private const val RAW = "https://raw.githubusercontent.com/$REPO/"
    private const val API = "https://api.github.com/repos/$REPO"
    private const val MANIFEST = "manifest.json"

    /**
     * `list` submits its work here, and results come back through `main` so callers receive them
     * on the UI thread.
     */
    private val worker = HostWorkers.Worker()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Drops every queued `onEntry` or `done` post from this handler; a walk already running on the
     * worker is not stopped by this call.
     */
    internal fun retire() { main.removeCallbacksAndMessages(null) }

    private fun dir(ctx: Context) = File(ctx.filesDir, "repo").apply { mkdirs() }

    fun cached(ctx: Context): List<RuleFormat.Entry> =
        cacheFiles(dir(ctx)).mapNotNull(::readCached)

    /**
     * `listFiles` returns null when the folder cannot be listed, and `orEmpty` turns that into no
     * files; the manifest is never decoded as a rule.
     */
    private fun cacheFiles(dir: File) =
        dir.listFiles().orEmpty().filter { it.extension == "json" && it.name != MANIFEST }

    /**
     * Yields null for a missing or unreadable file, a file holding anything but exactly one entry,
     * or an id that differs from the file name; for example, `abc.json` must contain the entry
     * with id `abc`.
     */
    private fun readCached(file: File) = runCatching {
        AtomicFile(file).openRead()
            .use { RuleFormat.decode(RuleFormat.readText(it)).single() }
            .also { require(it.id == file.nameWithoutExtension) }
    }.getOrNull()

    /**
     * Trims whitespace and all trailing slashes, then requires an https scheme, a host, and no
     * user info, query or fragment; the trimmed text is returned unchanged apart from that.
     */
    fun mirrorAddress(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        val uri = runCatching { URI(trimmed) }.getOrNull()
        require(
            uri?.scheme.equals("https", ignoreCase = true) &&
                uri?.host != null && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null
        ) { "请输入有效的 HTTPS 镜像站地址" }
        return trimmed
    }

    /** Publish a rule only after its whole cache install succeeds. */
    fun list(
        ctx: Context, onEntry: (RuleFormat.Entry) -> Unit, done: (Result<Unit>) -> Unit
    ): FutureTask<Unit> = worker.submit {
        // Any failure, including a rejected mirror address, ends up in `done` as a failed Result
        // rather than escaping the worker.
        val result = runCatching {
            val mirror = if (Config.globalString(ctx, Config.RULE_MIRROR_ENABLED) == "true")
                mirrorAddress(Config.globalString(ctx, Config.RULE_MIRROR_URL).orEmpty())
            else null
            // With a mirror, the whole upstream URL is appended after the mirror base and a slash.
            fun route(url: String) = if (mirror == null) url else "$mirror/$url"
            // Every later request uses this sha, so the tree and all file bodies come from one
            // commit even if main moves during the walk.
            val latest = JSONObject(get(route("$API/commits/main")) { it.bufferedReader().readText() })
                .getString("sha")
            val tree = JSONObject(
                get(route("$API/git/trees/$latest?recursive=1")) { it.bufferedReader().readText() }
            )
            // A truncated listing is refused because any rules it omitted would otherwise be
            // pruned from the cache below.
            check(!tree.getBoolean("truncated")) { "仓库文件列表不完整" }
            val nodes = tree.getJSONArray("tree")
            // Whether the tree lists a root folder node; without one only top-level files count.
            val rootTree = (0 until nodes.length()).any {
                val node = nodes.getJSONObject(it)
                node.getString("path") == "" && node.getString("type") == "tree"
            }
            val folder = dir(ctx)
            check(folder.isDirectory) { "" }
            val sectionIds = CopyDirectCatalog.read(ctx).sections
            // Collects the ids published in this run; after a clean walk, cached files with any
            // other id are deleted.
            val keep = LinkedHashSet<String>()
            // Keep walking after one bad file so valid uploads still render.
            var failure: Exception? = null
            for (index in 0 until nodes.length()) {
                // Stop without publishing anything once the worker is cancelled.
                if (Thread.currentThread().isInterrupted) return@submit
                val node = nodes.getJSONObject(index)
                val path = node.getString("path")
                val directRuleFile = if (rootTree) path.startsWith("") else '/' !in path
                if (node.getString("type") != "blob" ||
                    !path.endsWith(".json", ignoreCase = true) ||
                    !directRuleFile) continue
                try {
                    // Oversized blobs are rejected using the tree's size field, before anything is
                    // downloaded.
                    require(node.getLong("size") <= RuleFormat.LIMIT) { "JSON 超过 256 KB" }
                    val entry = get(route(RAW + latest + "/" +
                        path.split(*charArrayOf()).joinToString("/") { Uri.encode(it) })) { stream ->
                        RuleFormat.decodeRepository(RuleFormat.readText(stream))
                    }
                    // The return value is unused; if this throws, the file counts as a failure and
                    // is neither cached nor published.
                    CustomRules.pageKey(sectionIds, entry)
                    if (Thread.currentThread().isInterrupted) return@submit
                    val existing = readCached(File(folder, "${entry.id}.json"))
                    val published = RuleFormat.newer(existing, entry)
                    // The file is rewritten only when `newer` returns something other than the
                    // very cached instance.
                    if (published !== existing) cache(folder, published)
                    keep += published.id
                    main.post { onEntry(published) }
                } catch (e: Exception) {
                    // Only the first failure is kept, and its message is prefixed with the
                    // offending path.
                    if (failure == null) failure = IllegalStateException("$path: ${e.message}", e)
                }
            }
            if (Thread.currentThread().isInterrupted) return@submit
            // After any failed file, pruning and manifest deletion are skipped, so older cache
            // files stay in place while the entries already posted remain shown.
            failure?.let { throw it }
            cacheFiles(folder).filter { it.nameWithoutExtension !in keep }.forEach {
                AtomicFile(it).delete()
            }
            AtomicFile(File(folder, MANIFEST)).delete()
        }
        // Cancelled runs return from `submit` before this point, so no `done` is posted for them.
        main.post { done(result) }
    }

    private fun cache(folder: File, entry: RuleFormat.Entry) {
        val file = AtomicFile(File(folder, "${entry.id}.json"))
        val json = RuleFormat.encode(listOf(entry)).toByteArray(Charsets.UTF_8)
        // The write goes to a side file and replaces the old file only on `finishWrite`;
        // `failWrite` discards it, so the previous cache file survives a failed write.
        val output = file.startWrite()
        try { output.write(json); file.finishWrite(output) } catch (e: Exception) {
            file.failWrite(output); throw e
        }
    }

    private fun <T> get(url: String, read: (InputStream) -> T): T {
        var failure: Exception? = null
        // Makes at most two attempts and returns the first success; if the thread is interrupted
        // after a failed attempt, that failure is rethrown without a retry.
        repeat(2) {
            try { return open(url).use(read) } catch (e: Exception) { failure = e }
            if (Thread.currentThread().isInterrupted) throw failure!!
        }
        throw failure ?: IllegalStateException("")
    }

    private fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("User-Agent", "PrirafenEnhance")
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Clear any pending interrupt flag before the blocking request.
        Thread.interrupted()
        try {
            val status = connection.responseCode
            // A non-2xx status throws with the status code as its message; on success, the
            // caller's `use` closes the stream.
            check(status in 200..299) { "$status" }
            return connection.inputStream
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }
}
