package com.obsafen.writer.nat

import android.content.Context
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Save points & versions. A durable history of how the paper *evolved*: a rich snapshot —
 * the whole paper (sections, library, argument graph, canvas) plus a word mark — taken when
 * you ask for one, or automatically (daily, and immediately before a restore, so a restore is
 * itself undoable).
 */
object Checkpoints {

    const val MAX_MANUAL = 25       // save points you set yourself — your milestones, kept deep
    const val MAX_AUTO = 8          // automatic safety snapshots (daily + before-restore) — trimmed harder

    data class Checkpoint(
        val id: String,
        val trigger: String,        // "manual" | "auto-daily" | "auto-before-restore"
        val label: String,          // the user's note for "manual" points; blank for automatic ones
        val at: Long,               // epoch ms
        val words: Int,
        val paper: JSONObject       // the Store.paperToJson snapshot
    ) {
        /**
         * Unknown triggers are shown as their raw string.
         */
        val triggerLabel: String get() = when (trigger) {
            "manual" -> "Saved point"
            "auto-daily" -> "Daily"
            "auto-before-restore" -> "Before restore"
            else -> trigger
        }
    }

    private fun dir(context: Context): File = File(context.filesDir, "checkpoints").also { it.mkdirs() }
    private fun file(context: Context, paperId: String): File = File(dir(context), "$paperId.json")

    suspend fun list(context: Context, paperId: String): List<Checkpoint> = withContext(Dispatchers.IO) {
        // Once write has deleted the file for a second rename that failed, the points stand in its temp file.
        val f = file(context, paperId).let { if (it.exists()) it else File(it.parentFile, it.name + ".tmp") }
        if (!f.exists()) return@withContext emptyList()
        // An unreadable or malformed file reads as no points rather than throwing.
        runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Checkpoint(
                    id = o.optString("id"),
                    trigger = o.optString("trigger", "manual"),
                    label = o.optString("label"),
                    at = o.optLong("at"),
                    words = o.optInt("words"),
                    paper = o.optJSONObject("paper") ?: JSONObject()
                )
            }.sortedByDescending { it.at }
        }.getOrElse { emptyList() }
    }

    private suspend fun write(context: Context, paperId: String, points: List<Checkpoint>) {
        withContext(Dispatchers.IO) {
            val arr = JSONArray()
            for (c in points) arr.put(JSONObject().put("id", c.id).put("trigger", c.trigger).put("label", c.label)
                .put("at", c.at).put("words", c.words).put("paper", c.paper))
            val f = file(context, paperId)
            val tmp = File(f.parentFile, f.name + ".tmp")
            runCatching {
                // Writing to a temp file first means a failed write leaves the existing points
                // file as it was.
                tmp.writeText(arr.toString())
                // If the rename over an existing file fails, the old file is deleted and the
                // rename tried once more; should that fail too, list reads the temp file.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
            }.onFailure { tmp.delete() }
        }
    }

    /** Keeps the most recent MAX_MANUAL manual points and the most recent MAX_AUTO automatic
     *  ones — your deliberate milestones aren't crowded out by the churn of automatic snapshots. */
    private fun prune(points: List<Checkpoint>): List<Checkpoint> {
        val manual = points.filter { it.trigger == "manual" }.sortedByDescending { it.at }.take(MAX_MANUAL)
        // Any trigger other than "manual", including unknown ones, counts toward the automatic
        // quota.
        val auto = points.filter { it.trigger != "manual" }.sortedByDescending { it.at }.take(MAX_AUTO)
        // With 30 manual and 10 automatic points, 25 + 8 = 33 are kept, newest first.
        return (manual + auto).sortedByDescending { it.at }
    }

    /** Capture the paper now. Always allowed (the caller decides whether there's anything worth
     *  saving); manual points may carry a label. */
    suspend fun save(context: Context, paper: Paper, trigger: String = "manual", label: String = "") {
        val cp = Checkpoint(
            id = "cp_${System.currentTimeMillis()}_${(0..999).random()}",
            trigger = trigger,
            label = label.trim(),
            at = System.currentTimeMillis(),
            words = paper.words(),
            paper = Store.paperToJson(paper)
        )
        write(context, paper.id, prune(list(context, paper.id) + cp))
    }

    /** At most one automatic daily point per calendar day. No-ops if today's exists or the paper
     *  is empty. */
    suspend fun maybeDaily(context: Context, paper: Paper) {
        val existing = list(context, paper.id)
        val today = Calendar.getInstance()
        // The comparison uses local year and day-of-year in the default time zone.
        val hasToday = existing.any {
            val d = Calendar.getInstance().apply { timeInMillis = it.at }
            it.trigger == "auto-daily" &&
                d.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                d.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        }
        if (!hasToday && paper.words() > 0) save(context, paper, "auto-daily")
    }

    /** Replace the paper's contents with a checkpoint's snapshot, keeping the paper's id and
     *  the same in-memory list objects. Saves the current state as an automatic point first,
     *  so restoring is undoable. */
    suspend fun restore(context: Context, paper: Paper, checkpoint: Checkpoint) {
        // The current state is saved before any field is overwritten, so the pre-restore paper
        // becomes its own point and the restore can be undone.
        save(context, paper, "auto-before-restore")
        val snap = Store.paperFromJson(checkpoint.paper)
        paper.title = snap.title
        paper.styleId = snap.styleId
        paper.fontName = snap.fontName
        paper.page = snap.page
        paper.canvasTopic = snap.canvasTopic
        // Lists are cleared and refilled rather than reassigned, so anything holding these list
        // objects sees the restored contents.
        paper.blocks.clear(); paper.blocks.addAll(snap.blocks)
        paper.library.clear(); paper.library.addAll(snap.library)
        paper.arguments.clear(); paper.arguments.addAll(snap.arguments)
        paper.canvas.clear(); paper.canvas.addAll(snap.canvas)
        paper.canvasLinks.clear(); paper.canvasLinks.addAll(snap.canvasLinks)
    }

    /** Removes one point from disk. */
    suspend fun delete(context: Context, paperId: String, id: String) {
        write(context, paperId, list(context, paperId).filter { it.id != id })
    }

    fun forget(context: Context, paperId: String) {
        // A missing file is ignored.
        runCatching { file(context, paperId).delete() }
    }
}
