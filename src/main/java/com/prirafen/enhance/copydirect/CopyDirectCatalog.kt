/*
 * Loads a read-only SQLite rules database bundled as a classpath resource and turns its section
 * and rule tables into an in-memory Snapshot. The Snapshot is kept after the first successful
 * load. read checks the cache, then checks it again under a lock before loading. loadSnapshot
 * copies the resource to a temp file, because SQLiteDatabase opens databases by path. It then
 * reads both tables ordered by position and stores the result.
 */
package com.prirafen.enhance.copydirect

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.prirafen.enhance.util.L
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object CopyDirectCatalog {
    /**
     * Volatile so that the unlocked check in read sees a snapshot published by another thread.
     */
    @Volatile
    private var cached: Snapshot? = null

    fun read(ctx: Context): Snapshot {
        cached?.let { return it }

        synchronized(this) {
            // Checked again inside the lock, because another thread may have finished loading
            // while this one waited.
            cached?.let { return it }

            return runCatching { loadSnapshot(ctx) }
                .getOrElse {
                    L.w("CopyDirect", "catalog unavailable: $it")
                    // This fallback is never assigned to cached, so a later call tries to load
                    // again.
                    Snapshot(emptyList(), emptyList())
                }
        }
    }

    private fun loadSnapshot(ctx: Context): Snapshot {
        val replica = File.createTempFile("copy-direct-", ".db", ctx.cacheDir)
        try {
            checkNotNull(javaClass.getResourceAsStream("/copy_direct/rules.db")).use { input ->
                FileOutputStream(replica).use { output -> input.copyTo(output) }
            }

            return SQLiteDatabase.openDatabase(
                replica.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            ).use { db ->
                check(db.version == 1)

                val sections = db.rawQuery(
                    "SELECT key,title,summary,presentation FROM section ORDER BY position",
                    null,
                ).use { rows ->
                    buildList {
                        while (rows.moveToNext()) {
                            add(Section(
                                rows.getString(0),
                                rows.getString(1),
                                rows.getString(2),
                                rows.getString(3) == "page",
                            ))
                        }
                    }
                }

                val rules = db.rawQuery(
                    "SELECT section_key,switch_key,name,package_name,placement,payload FROM rule ORDER BY position",
                    null,
                ).use { rows ->
                    buildList {
                        while (rows.moveToNext()) {
                            add(Rule(
                                rows.getString(0),
                                rows.getString(1),
                                rows.getString(2),
                                rows.getString(3),
                                rows.getString(4) == "secondary",
                                JSONObject(rows.getString(5)),
                            ))
                        }
                    }
                }

                Snapshot(sections, rules).also {
                    cached = it
                    L.i("CopyDirect", "SQLite catalog loaded: ${sections.size} sections, ${rules.size} rules")
                }
            }
        } finally {
            // Runs on success and on failure. use has already closed the database, so the temp
            // copy never outlives the call.
            replica.delete()
        }
    }

    data class Section(val key: String, val title: String, val summary: String, val opensPage: Boolean)

    data class Rule(
        val section: String,
        val key: String,
        val name: String,
        val pkg: String,
        val onSecondary: Boolean,
        val payload: JSONObject,
    )

    data class Snapshot(val sections: List<Section>, val rules: List<Rule>)
}
