package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppNavHost() {
    val context = LocalContext.current

    /** The paper collection. Loaded once, falling back to a demo paper when
     *  nothing is stored. */
    val papers = remember {
        // Only a null load falls back to the demo paper; a stored empty list stays empty.
        mutableStateListOf<Paper>().apply { addAll(Store.load(context) ?: listOf(demoPaper())) }
    }
    /** Which paper is open; null means the Papers screen. */
    val openPaper = remember { mutableStateOf<Paper?>(null) }
    /** Whether the style picker is showing for the open paper. */
    val showStyle = remember { mutableStateOf(false) }
    /** Same shape as showStyle, for the font picker. */
    val showFont = remember { mutableStateOf(false) }
    /** Same shape, for the page-setup panel. */
    val showPageSetup = remember { mutableStateOf(false) }
    /** Papers-screen search text. */
    val query = remember { mutableStateOf("") }
    /** Whether the help sheet is showing. */
    val showHelp = remember { mutableStateOf(false) }
    /** Whether the settings sheet is showing. */
    val showSettings = remember { mutableStateOf(false) }
    /** The paper (if any) being renamed right now. */
    val renaming = remember { mutableStateOf<Paper?>(null) }
    /** The paper (if any) awaiting delete confirmation. */
    val confirmDelete = remember { mutableStateOf<Paper?>(null) }
    /** Status message shown on the Papers screen (import and export outcomes);
     *  null when there is none. */
    val notice = remember { mutableStateOf<String?>(null) }

    // Tied to this composition; leaving it cancels a pending export write.
    val scope = rememberCoroutineScope()

    /** Importing a backup. Papers already in the library (matching id) are
     *  replaced with the imported copy; new ones are added at the top. Reports
     *  how many were added and updated, or why the file couldn't be read. */
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) Store.importBackup(context, uri)
            .onSuccess { imported ->
                var replaced = 0; var added = 0
                // Matching is by id only. A replaced paper keeps its place in the list.
                imported.forEach { p -> val i = papers.indexOfFirst { it.id == p.id }
                    // New papers go in at index 0 one at a time, so their order flips. Importing
                    // new A then B leaves B first.
                    if (i >= 0) { papers[i] = p; replaced++ } else { papers.add(0, p); added++ } }
                // Example: 2 added and 1 replaced reads "Imported 2 papers, updated 1 already
                // here". An empty import leaves an empty string, not null.
                notice.value = buildString {
                    if (added > 0) append("Imported $added paper${if (added == 1) "" else "s"}")
                    if (added > 0 && replaced > 0) append(", ")
                    if (replaced > 0) append("updated $replaced already here")
                }
            }
            .onFailure { drop -> notice.value = drop.message ?: "Could not read that backup" }
    }
    /** Exporting a backup. The bytes are staged in [backupBytes] before the
     *  system save panel opens; the staged copy is cleared once the panel
     *  returns, whether or not a file was chosen. */
    val backupBytes = remember { mutableStateOf<ByteArray?>(null) }
    // The suggested file name is supplied when the panel is launched, not here.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        val bytes = backupBytes.value
        // The staged bytes are read, then cleared before anything else, so they never outlive one
        // trip to the save panel. They are held with remember, not saved state, so if the activity
        // is recreated while the panel is open they come back null.
        backupBytes.value = null
        if (uri != null) {
            // Null bytes here means the staging did not survive, so nothing is written and the
            // user is asked to retry.
            if (bytes == null) notice.value = "Backup was interrupted — try again"
            else scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // A null stream throws inside runCatching and ends as the failure notice,
                        // not a crash.
                        context.contentResolver.openOutputStream(uri)!!.use { out -> out.write(bytes) }
                    }
                }.onSuccess {
                    // This count is read when the write finishes, from the live list.
                    notice.value = "Exported ${papers.size} paper${if (papers.size == 1) "" else "s"}"
                }
                    .onFailure { notice.value = it.message ?: "Export failed" }
            }
        }
    }

    /** Persists the library — see [persistPapers]. */
    LaunchedEffect(Unit) { persistPapers(papers, context) }

    // Read once per composition; the sheets and dialogs below all act on this same paper.
    val open = openPaper.value
    if (open == null) {
        val exportBackup: () -> Unit = {
            scope.launch {
                // Encoding finishes on the IO dispatcher before the panel opens, so the bytes are
                // always staged by the time its result arrives.
                backupBytes.value = withContext(Dispatchers.IO) { Backup.payload(context, papers.toList()) }
                exporter.launch("papers-backup.json")
            }
        }
        PapersScreen(
            papers = papers,
            notice = notice.value,
            onOpen = { openPaper.value = it },
            onNew = {
                papers.add(
                    0,
                    Paper(
                        "p${System.currentTimeMillis()}",
                        "Untitled paper",
                        listOf(Block(BlockKind.Body)),
                        styleId = Prefs.defaultStyleId,
                        fontName = Prefs.defaultFontName,
                    ),
                )
            },
            onImport = { importer.launch(arrayOf("application/json", "*/*")) },
            onExport = exportBackup,
            canExport = papers.isNotEmpty(),
            tablesWillFlatten = remember(papers.size, papers.fingerprint()) { Backup.hasTables(papers.toList()) },
            onDismissNotice = { notice.value = null },
            onRename = { renaming.value = it },
            onDelete = { confirmDelete.value = it },
            search = query.value,
            onSearchChange = { query.value = it },
            onGuide = { showHelp.value = true },
            onSettings = { showSettings.value = true },
        )
    }
    else EditorScreen(
        paper = open,
        onBack = { openPaper.value = null },
        onStyle = { showStyle.value = true },
        onFont = { showFont.value = true },
        onPage = { showPageSetup.value = true },
        onRename = { renaming.value = open },
    )

    /** The style picker sheet for the open paper. */
    if (showStyle.value && open != null)
        // The pick writes straight onto the paper object rather than replacing it in the list.
        StylePickerSheet(open.style,
            onPick = { open.styleId = it.id; showStyle.value = false }, onDismiss = { showStyle.value = false })
    /** The font picker sheet. */
    if (showFont.value && open != null)
        FontPickerSheet(open.font,
            onPick = { open.fontName = it.name; showFont.value = false }, onDismiss = { showFont.value = false })
    /** The page-setup panel. */
    if (showPageSetup.value && open != null)
        PageSetupSheet(paper = open, onDismiss = { showPageSetup.value = false })
    /** The help sheet. */
    if (showHelp.value)
        HelpSheet(onDismiss = { showHelp.value = false })
    /** The settings sheet. */
    if (showSettings.value)
        // A snapshot copy, so the sheet sees the list as it was at this composition.
        SettingsSheet(papers = papers.toList(), onDismiss = { showSettings.value = false })
    /** Rename a paper — reachable from the Papers screen and the editor. */
    renaming.value?.let { paper ->
        /** A real field state, not a bare String, so the name starts out
         *  selected and typing replaces it outright. */
        val draft = remember(paper) { mutableStateOf(TextFieldValue(paper.title, TextRange(0, paper.title.length))) }
        // The draft is kept per paper, so switching to another paper starts a fresh selected name.
        // The confirmed title is stored as typed, even if blank; the delete dialog shows blank
        // titles as "Untitled paper".
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Rename paper") },
            text = {
                OutlinedTextField(value = draft.value, onValueChange = { draft.value = it },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = {
                    paper.title = draft.value.text
                    renaming.value = null
                }) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Cancel") } },
            containerColor = surface,
        )
    }
    /** Delete a paper — confirmed, since it can't be undone. */
    confirmDelete.value?.let { doomed ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Delete this paper?") },
            text = { Text("\"${doomed.title.ifBlank { "Untitled paper" }}\" will be removed from this phone. " +
                "This can't be undone — unless you have a backup file to restore from.") },
            confirmButton = {
                TextButton(onClick = {
                    papers.remove(doomed)
                    if (openPaper.value?.id == doomed.id) openPaper.value = null
                    Store.delete(context, doomed)
                    confirmDelete.value = null
                    notice.value = "Deleted \"${doomed.title.ifBlank { "Untitled paper" }}\""
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text("Cancel") } },
            containerColor = surface,
        )
    }
}

/**
 * Saves the library for as long as the screen lives: watches the papers' fingerprints and, once
 * edits settle, writes them with [Store.save] (changed papers, the index, orphans and the v1 file
 * go). The first fingerprint saves at once — the demo paper on a first launch, the v2 layout after
 * a v1 migration. Unused figures are dropped once, as the library is loaded: later in the session
 * an Undo may still bring back a removed figure, whose file has to be there.
 */
private suspend fun persistPapers(papers: List<Paper>, context: Context) {
    // The whole list, so collectGarbage keeps every figure some paper still names.
    withContext(Dispatchers.IO) { Images.collectGarbage(context, papers.toList()) }
    var first = true
    snapshotFlow { papers.fingerprint() }
        .debounce { if (first) { first = false; 0L } else 500L }
        .collect {
            val list = papers.toList()
            Store.save(context, list)
        }
}
