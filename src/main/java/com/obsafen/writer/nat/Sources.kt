/*
 * Searches the OpenAlex works API and turns each JSON hit into a short Result, then lets the user
 * add hits, hand-typed entries, pasted BibTeX or a linked .bib file to the paper's library as
 * Reference items. runSearch launches Sources.search on the pane's coroutine scope and writes the
 * outcome into MutableStates held by SourcesPane, which the header and the cards read. Search hits
 * and manual entries get keys from keyFor, while BibTeX entries keep their own keys and are
 * skipped when that key already exists. importLinkedBib reads and parses on the IO dispatcher and
 * adds to the library on Main.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

/** Source search via the OpenAlex works API. */
object Sources {

    /**
     * One search hit cut down to display fields; year is 0 when OpenAlex gives none, and author is
     * a short form such as 'Doe' or 'Doe et al.'.
     */
    data class Result(val title: String, val year: Int, val author: String, val journal: String)

    /**
     * search returns one of these two instead of throwing, so callers branch only on a list of
     * hits or a message to show.
     */
    sealed interface Outcome {
        data class Ok(val results: List<Result>) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /**
     * The whole request runs on the IO dispatcher, so callers may be on the main thread. A blank
     * query returns an empty Ok with no network call.
     */
    suspend fun search(query: String): Outcome = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) return@withContext Outcome.Ok(emptyList())
        try {
            // The query is URL-encoded as UTF-8, per_page caps the list at 12 hits, and select
            // limits the response to the fields parseResults reads. The base comes from apiBase,
            // called with the public OpenAlex host.
            val url = URL(
                "${apiBase("https://api.openalex.org")}/works?search=${URLEncoder.encode(q, "UTF-8")}" +
                    "&per_page=12&select=title,display_name,publication_year,authorships,primary_location"
            )
            // Both timeouts are 8000 ms, so a stalled connect or read throws and ends as a Failed
            // outcome in the outer catch.
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            try {
                // Any status other than 200 is thrown with its code, e.g. 'OpenAlex search failed
                // (429)', and the outer catch turns it into Failed.
                if (conn.responseCode != 200) {
                    throw IllegalStateException("OpenAlex search failed (${conn.responseCode})")
                }
                val body = conn.inputStream.bufferedReader().readText()
                // Parsing sits inside the inner try, so a malformed body still reaches disconnect
                // before it becomes Failed.
                Outcome.Ok(parseResults(body))
            } finally {
                // Runs on success and on failure, before the outer catch sees any exception.
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // Catches Throwable, so JSON errors also become Failed; an exception with no message
            // gets the generic connection text.
            Outcome.Failed(t.message ?: "Search failed — check your connection")
        }
    }

    /**
     * A body without a 'results' array gives an empty list, while a body that is not JSON at all
     * throws, which search reports as Failed.
     */
    internal fun parseResults(body: String): List<Result> {
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Result>()
        for (i in 0 until results.length()) {
            val w = results.getJSONObject(i)
            // Title falls back to display_name, then to "Untitled", so it is never blank. A JSON null is
            // read as missing (optString would give "null").
            val title = (w.opt("title") as? String).orEmpty().ifBlank { (w.opt("display_name") as? String).orEmpty() }
                .ifBlank { "Untitled" }
            // A missing year becomes 0, which Reference.authorDate later prints as '(Author)' with
            // no year.
            val year = w.optInt("publication_year", 0)

            val authors = ArrayList<String>()
            val auth = w.optJSONArray("authorships")
            if (auth != null) {
                for (a in 0 until auth.length()) {
                    // optJSONObject gives null for a missing author, and the cast makes a JSON
                    // null name null, so such entries and blank names are skipped.
                    val name = auth.getJSONObject(a).optJSONObject("author")?.opt("display_name") as? String
                    if (!name.isNullOrBlank()) authors.add(name)
                }
            }
            // With names 'Jane Doe' and 'Ali Khan' the author is 'Doe et al.'; one name gives
            // 'Doe'; no usable name gives 'Unknown'.
            val author = when {
                authors.isEmpty() -> "Unknown"
                authors.size == 1 -> authors[0].surname()
                else -> "${authors[0].surname()} et al."
            }
            // The journal is the primary location's source name, empty when any level is missing
            // or not a string.
            val journal = (w.optJSONObject("primary_location")
                ?.optJSONObject("source")?.opt("display_name") as? String).orEmpty()
            out.add(Result(title, year, author, journal))
        }
        return out
    }

    /**
     * Takes the last space-separated word: 'Jane van Doe' gives 'Doe', and a single word comes
     * back whole.
     */
    private fun String.surname(): String = trim().substringAfterLast(" ")

    /** Deterministic key like `author2023`, de-duplicating on collision (`…b`, `…c`, …). */
    fun keyFor(author: String, year: Int, existing: List<Reference>): String {
        // Lowercases, keeps only letters and digits, falls back to 'ref' if nothing is left, then
        // appends the year: 'Doe et al.' and 2023 give 'doeetal2023'; year 0 gives 'doeetal0'.
        val base = author.lowercase().filter { it.isLetterOrDigit() }.ifBlank { "ref" } + year
        if (existing.none { it.key == base }) return base
        // Suffixes start at 'b' and the char is incremented until no existing key matches: with
        // 'doe2023' and 'doe2023b' taken, the result is 'doe2023c'. Matching is exact and
        // case-sensitive.
        var s = 'b'
        while (existing.any { it.key == base + s }) s++
        return base + s
    }
}

/** Searches for the query, with busy set meanwhile, then shows the results or the failure in status. */
internal fun runSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    results: MutableState<List<Sources.Result>>,
) {
    // A blank query or a search already running makes the call do nothing, so repeated taps cannot
    // start overlapping searches.
    if (query.value.isBlank() || busy.value) return
    busy.value = true
    // The old message is cleared at once; results are replaced only on Ok, so after a failure the
    // previous hits stay listed.
    status.value = null
    scope.launch {
        // search switches to IO itself, so the state writes below happen on the scope's own
        // dispatcher.
        when (val outcome = Sources.search(query.value)) {
            is Sources.Outcome.Ok -> {
                results.value = outcome.results
                status.value = if (outcome.results.isEmpty()) "No results for \u201c${query.value}\u201d" else null
            }
            is Sources.Outcome.Failed -> status.value = outcome.message
        }
        // Reached after either branch because search reports errors as Failed instead of throwing.
        busy.value = false
    }
}

/**
 * **Sources — find a paper, draw its reference.** Search hits can be dropped
 * straight into the doc's **works-cited** as a properly-shaped [Reference];
 * references can also be typed by hand, pasted as BibTeX, or pulled from a
 * linked .bib file.
 */
@Composable
fun SourcesPane(paper: Paper, modifier: Modifier = Modifier) {
    // Held as states, not delegates: the header item and runSearch read and set them.
    val query = remember { mutableStateOf("") }
    // Latest search hits, replaced only by runSearch on an Ok outcome.
    val results = remember { mutableStateOf(emptyList<Sources.Result>()) }
    // Message line for search and .bib results; null means nothing is shown.
    val status = remember { mutableStateOf<String?>(null) }
    // True while a search runs; runSearch refuses to start another while it is set.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // While true, ManualReferenceDialog is drawn after the list.
    val manualEntry = remember { mutableStateOf(false) }
    // Passed to the header; refreshLinkedLibrary sets it back to false once the import is done.
    val refreshing = remember { mutableStateOf(false) }

    // Link a .bib file: keep read access across restarts, then import it once.
    val linkBib = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failed grant is ignored and the link is stored anyway; if the file later can't be
        // read, importLinkedBib reports -1.
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Set before the import starts, because importLinkedBib reads the link from
        // paper.zoteroUri.
        paper.zoteroUri = uri.toString()
        scope.launch {
            // A negative count means unreadable or no entries; 0 is a normal result meaning every
            // key was already present.
            val added = importLinkedBib(context, paper)
            status.value = if (added < 0) "Couldn't read the linked .bib file." else "$added new from the linked .bib file."
        }
    }
    // While true, BibTeXDialog is drawn after the list.
    val bibtexEntry = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // SourcesPaneItemContent returns a lambda that is invoked with this item scope, and is
        // handed every shared state plus the linkBib launcher.
        item {
            Column(Modifier.padding(bottom = 12.dp)) {
                SourcesPaneItemContent(
                    paper, scope, query, busy, status, results, manualEntry, bibtexEntry, linkBib, context, refreshing,
                )(this@item)
            }
        }
        // "Added" is decided by matching titles, while the other import paths compare keys. The
        // result's author is already short ("Doe et al."), and keyFor builds the key from it.
        items(results.value) { r ->
            ResultCard(
                title = r.title,
                subtitle = "${r.author} \u00b7 ${r.year} \u00b7 ${r.journal}",
                added = paper.library.any { it.title == r.title },
                onAdd = {
                    paper.library.add(
                        Reference(
                            Sources.keyFor(r.author, r.year, paper.library),
                            r.author,
                            r.year,
                            r.title,
                            r.journal,
                            RefType.Article,
                        )
                    )
                },
            )
        }
        // Heading for the library list that follows, showing its current size.
        item {
            Text(
                "Works cited \u00b7 ${paper.library.size}",
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                color = Ink,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Each entry is shown as author, year and title; a year of 0 prints as '0' here, unlike in
        // authorDate.
        items(paper.library) { ref ->
            Text(
                "${ref.author} ${ref.year} \u2014 ${ref.title}",
                modifier = Modifier.padding(bottom = 6.dp),
                color = Ink,
                fontSize = 13.sp,
            )
        }
        item { Spacer(Modifier.height(24.dp)) }
    }

    // The dialogs sit outside the LazyColumn and show while their flags are true; each clears its
    // own flag through onDismiss.
    if (manualEntry.value) ManualReferenceDialog(paper, onDismiss = { manualEntry.value = false })
    if (bibtexEntry.value) BibTeXDialog(paper, onDismiss = { bibtexEntry.value = false })
}

/**
 * Re-reads the linked .bib file and adds every entry whose key isn't already in the
 * library. Returns how many were added, or -1 if the file can't be read or holds no entries.
 */
suspend fun importLinkedBib(context: Context, paper: Paper): Int = withContext(Dispatchers.IO) {
    // Any exception while parsing the stored link returns -1 instead of propagating.
    val uri = runCatching { Uri.parse(paper.zoteroUri) }.getOrNull() ?: return@withContext -1
    // A null stream or any read error also returns -1; the whole file is read into memory and
    // decoded as UTF-8.
    val text = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
    }.getOrNull() ?: return@withContext -1
    val parsed = parseBibTeX(text)
    // An empty parse is reported as -1, the same as an unreadable file, so callers show one
    // message for both.
    if (parsed.isEmpty()) return@withContext -1
    // Only entries whose key is absent from the library are kept; titles are not compared.
    val fresh = parsed.filter { candidate -> paper.library.none { it.key == candidate.key } }
    // The library is changed on the main dispatcher, while reading and parsing stay on IO.
    withContext(Dispatchers.Main) { paper.library.addAll(fresh) }
    // How many entries were added, 0 when all were already present.
    fresh.size
}

/** The Refresh button's work: re-import the linked .bib file, report how it went, re-enable Refresh. */
internal suspend fun refreshLinkedLibrary(
    context: Context,
    paper: Paper,
    status: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // Same import and same two messages as the link picker; refreshing is cleared only after
    // status is set.
    val added = importLinkedBib(context, paper)
    status.value = if (added < 0) "Couldn't read the linked .bib file."
    else "$added new from the linked .bib file."
    refreshing.value = false
}

/**
 * Form for a hand-typed reference. Add needs a non-blank author and title, and the key comes from
 * keyFor, so a clash gets a letter suffix instead of being skipped.
 */
@Composable
private fun ManualReferenceDialog(paper: Paper, onDismiss: () -> Unit) {
    // These fields live only while the dialog is in composition, so closing it discards what was
    // typed.
    var author by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var container by remember { mutableStateOf("") }
    var isBook by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val y = year.toIntOrNull() ?: 0
                    paper.library.add(
                        Reference(
                            Sources.keyFor(author.trim(), y, paper.library),
                            author.trim(),
                            y,
                            title.trim(),
                            container.trim(),
                            if (isBook) RefType.Book else RefType.Article,
                        )
                    )
                    onDismiss()
                },
                enabled = author.isNotBlank() && title.isNotBlank(),
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add a reference") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = author,
                    onValueChange = { author = it },
                    label = { Text("Author") },
                    singleLine = true,
                )
                // Only digits are kept, at most four, so on Add toIntOrNull fails only for an
                // empty field, which becomes year 0.
                OutlinedTextField(
                    value = year,
                    onValueChange = { year = it.filter { c -> c.isDigit() }.take(4) },
                    modifier = Modifier.padding(top = 6.dp),
                    label = { Text("Year") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.padding(top = 6.dp),
                    label = { Text("Title") },
                )
                // Saved as the Reference journal field for both types; only the label changes to
                // Publisher for a book.
                OutlinedTextField(
                    value = container,
                    onValueChange = { container = it },
                    modifier = Modifier.padding(top = 6.dp),
                    label = { Text(if (isBook) "Publisher" else "Journal") },
                    singleLine = true,
                )
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Chooses RefType.Book or RefType.Article when Add builds the Reference.
                    Switch(checked = isBook, onCheckedChange = { isBook = it })
                    Text("This is a book", color = Ink, fontSize = 13.sp)
                }
            }
        },
        containerColor = Surface,
    )
}

/** Parses BibTeX entries; an entry without a title is skipped. */
fun parseBibTeX(text: String): List<Reference> =
    text.split(Regex("(?=@\\w+\\s*\\{)"))
        .filter { it.trimStart().startsWith("@") }
        .mapNotNull { chunk ->
            val head = Regex("@(\\w+)\\s*\\{\\s*([^,\\s]+)\\s*,").find(chunk) ?: return@mapNotNull null
            // The split is a lookahead before each '@word {', so every chunk keeps its own header;
            // '@article{doe2020,' gives type 'article' and key 'doe2020'.
            val (entryType, key) = head.destructured
            val fields = mutableMapOf<String, String>()
            // A value may be wrapped in braces or quotes: year = {2020} and year = "2020" both
            // give '2020'. Names are lowercased with Locale.ROOT, so TITLE and title share a slot
            // and the later one wins.
            Regex("(\\w+)\\s*=\\s*[{\"]([^}\"]*)[}\"]").findAll(chunk).forEach { field ->
                fields[field.groupValues[1].lowercase(Locale.ROOT)] = field.groupValues[2].trim()
            }
            // A missing or blank title makes the entry null, and it is dropped; BibTeXDialog
            // reports that case as no complete entry.
            val title = fields["title"]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // First author's surname part: before " and ", then before the comma.
            val author = (fields["author"] ?: "Anon")
                .substringBefore(" and ").substringBefore(",").trim()
                .ifBlank { "Anon" }
            // Only digits are kept before parsing, so '2020a' gives 2020, and a missing or
            // digitless year gives 0.
            val year = fields["year"]?.filter { it.isDigit() }?.toIntOrNull() ?: 0
            // journal is preferred, then booktitle, then publisher; if none is present the
            // container is empty.
            val container = fields["journal"] ?: fields["booktitle"] ?: fields["publisher"] ?: ""
            // Only @book becomes RefType.Book; every other entry type, such as inproceedings, is
            // stored as Article.
            val type = if (entryType.lowercase(Locale.ROOT) == "book") RefType.Book else RefType.Article
            // For author = {Doe, Jane and Roe, Ann} the stored author is 'Doe', while 'Jane Doe'
            // with no comma is kept whole.
            Reference(key.trim(), author, year, title, container, type)
        }

/**
 * Paste box that previews what parses. Add inserts only entries whose key is not yet in the
 * library, while the button label counts every parsed entry.
 */
@Composable
private fun BibTeXDialog(paper: Paper, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // remember(text) runs parseBibTeX again only when the text changes, not on every
    // recomposition.
    val parsed = remember(text) { parseBibTeX(text) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    parsed.forEach { ref ->
                        if (paper.library.none { it.key == ref.key }) paper.library.add(ref)
                    }
                    onDismiss()
                },
                enabled = parsed.isNotEmpty(),
            ) { Text(if (parsed.size == 1) "Add 1 reference" else "Add ${parsed.size} references") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Paste BibTeX") },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                    label = { Text("BibTeX") },
                )
                Text(
                    when {
                        // Blank text shows a prompt; text that parses to nothing is drawn in
                        // Rubric as an error; otherwise each parsed entry is listed.
                        text.isBlank() -> "Paste one or more entries."
                        parsed.isEmpty() -> "No complete entry found \u2014 every entry needs a title."
                        else -> parsed.joinToString("\n") { "${it.author} ${it.year} \u2014 ${it.title}" }
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (text.isNotBlank() && parsed.isEmpty()) Rubric else Muted,
                    fontSize = 11.sp,
                )
            }
        },
        containerColor = Surface,
    )
}

/**
 * Shows one search hit. Its button is disabled and relabelled while added is true, so the same
 * work cannot be added twice from the card.
 */
@Composable
private fun ResultCard(title: String, subtitle: String, added: Boolean, onAdd: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, modifier = Modifier.padding(top = 3.dp), color = Muted, fontSize = 12.sp)
            // Zero content padding keeps the button text in line with the title and subtitle above
            // it.
            TextButton(
                onClick = onAdd,
                modifier = Modifier.padding(top = 2.dp),
                enabled = !added,
                contentPadding = PaddingValues(0.dp),
            ) { Text(if (added) "In works cited" else "Add to works cited") }
        }
    }
}
