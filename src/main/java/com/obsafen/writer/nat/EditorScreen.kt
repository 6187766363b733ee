/*
 * Draws and edits one open paper in place: EditorScreen holds only UI state (focused block,
 * selection, pane, find query, dialogs), and every change goes straight into the paper's blocks
 * after a call into its EditHistory. Each text block is a BasicTextField over the block's display
 * text. On each change, retyped compares the old and new text around the cursor and rebuilds the
 * span list, and joined merges neighbouring runs that carry the same marks. Enter splits a block
 * and Backspace at its start joins it to the one above; both move `focused`, and the block at that
 * index then requests focus. Export panels made by rememberSaver pull their bytes from a staging
 * lambda only when the panel returns.
 */
package com.obsafen.writer.nat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.text.font.FontFamily as ComposeFontFamily

/**
 * The open paper: the header, then the Write surface or one of the panes, and the sheets. It keeps
 * no copy of the paper: every edit goes onto [paper]'s blocks, and autosave stores them.
 */
@Composable
fun EditorScreen(
    paper: Paper,
    onBack: () -> Unit,
    onStyle: () -> Unit,
    onFont: () -> Unit,
    onPage: () -> Unit,
    onRename: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the paper, so opening a different paper starts an empty history, and undo never
    // reaches into another paper.
    val history = remember(paper) { EditHistory(paper) }
    // Any pane name not listed in the `when` below draws the Write surface; jump switches back to
    // the first entry of Panes.
    val pane = remember { mutableStateOf(Panes.first()) }
    val exportMenu = remember { mutableStateOf(false) }
    val exportBusy = remember { mutableStateOf(false) }
    val exportNote = remember { mutableStateOf<String?>(null) }
    // Staged export bytes; saveProject and saveSource read and clear them in one step when their
    // panel returns.
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }
    val historySheet = remember { mutableStateOf(false) }
    /** The block the writer is in (-1 until they enter one): inserts go after it, marks and atoms go into it. */
    val focused = remember { mutableStateOf(-1) }
    /** The selection in the focused block's field. */
    val selection = remember { mutableStateOf(TextRange.Zero) }
    // The atom being edited: its block, its index in that block's span list, and the text the
    // dialog starts from.
    val editingAtom = remember { mutableStateOf<Triple<Block, Int, String>?>(null) }
    // Shared by the find bar's scrolls, the jump scroll and the LazyColumn, so all of them move
    // the same list.
    val listState = rememberLazyListState()
    /** A block to scroll to once the Write surface is shown. */
    val jumpTo = remember { mutableStateOf<Int?>(null) }
    var blockSheet by remember { mutableStateOf(false) }
    var insertMenu by remember { mutableStateOf(false) }
    var citing by remember { mutableStateOf(false) }
    var islamic by remember { mutableStateOf(false) }
    var dictation by remember { mutableStateOf(false) }
    // Null hides the find bar; an empty string shows it with no matches, since a blank query
    // matches nothing.
    var query by remember { mutableStateOf<String?>(null) }
    // Index into the current match list; each change to the query resets it to 0.
    val matchCursor = remember { mutableStateOf(0) }

    // Runs once for each paper id, not on every recomposition.
    LaunchedEffect(paper.id) { Checkpoints.maybeDaily(context, paper) }

    // The save panels write what the export staged: pendingBytes, or the PDF left in the cache.
    val saveProject = rememberSaver("text/x-bibtex", exportNote) { pendingBytes.value.also { pendingBytes.value = null } }
    // `also` hands over the staged bytes and clears them at once, so a later panel result finds
    // null instead of writing the same bytes again.
    val saveSource = rememberSaver("text/markdown", exportNote) { pendingBytes.value.also { pendingBytes.value = null } }
    // The PDF is read when the panel returns; a missing or unreadable file yields null, which
    // rememberSaver reports as an interrupted export.
    val savePdf = rememberSaver("application/pdf", exportNote) { runCatching { Exporters.pdfFile(context).readBytes() }.getOrNull() }
    // A cancelled pick returns a null uri and does nothing; the image is copied in a coroutine
    // before its figure block goes in after the focused block.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            val name = Images.save(context, uri)
            // A null name from Images.save means the image could not be read; no block is inserted
            // and nothing is recorded.
            if (name == null) toast(context, "Couldn't read that image")
            else insert(paper, history, focused, Block(BlockKind.Figure, figure = FigureData(name)))
        }
    }

    // Sets the focus and the scroll target together; the effect on the Write surface scrolls there
    // once it is composed, then clears jumpTo.
    val jump: (Int) -> Unit = { i -> focused.value = i; jumpTo.value = i; pane.value = Panes.first() }
    // Swaps the section of [entry] with its level-2 neighbour above (-1) or below (1).
    val move: (OutlineEntry, Int) -> Unit = move@{ entry, dir ->
        val outline = paper.outline()
        // The neighbour is the outline entry one step away in `dir`. If there is none, or it is
        // not level 2, the move returns before anything is recorded.
        val other = outline.getOrNull(outline.indexOfFirst { it.blockIndex == entry.blockIndex } + dir)
            ?.takeIf { it.level == 2 } ?: return@move
        // The upper section is whichever of the two starts earlier, so the rest of the move works
        // the same way in both directions.
        val (upper, lower) = if (dir < 0) other to entry else entry to other
        history.recordAction()
        // The lower section is put first, then everything from the upper start up to the lower
        // start, and the result is written back from the upper start. Example: upper at 2..4 and
        // lower at 5..7 write blocks 5,6,7,2,3,4 into 2..7, and the list length does not change.
        val moved = paper.blocks.subList(lower.blockIndex, lower.endIndex + 1).toList() +
            paper.blocks.subList(upper.blockIndex, lower.blockIndex).toList()
        moved.forEachIndexed { k, b -> paper.blocks[upper.blockIndex + k] = b }
    }
    // Null while nothing is focused (-1) or when the index has run past the end after a removal.
    val current = paper.blocks.getOrNull(focused.value)
    // Gates the atom inserts, since insertAtom changes the spans of `current`.
    val inText = current != null && current.kind !in NoText
    // An atom goes in at the cursor, then opens in the atom editor.
    fun insertAtom(span: Span) {
        // The spans are not passed through joined, so `left.size` is exactly the new atom's index
        // when the atom editor opens on it.
        val b = current ?: return
        history.recordAction()
        // The cut is at the end of the selection, so selected text stays and the atom follows it;
        // the cursor is then placed just after the atom.
        val (left, right) = b.spans.toList().splitAt(selection.value.max)
        b.spans.clear()
        b.spans.addAll(left + span + right)
        selection.value = TextRange((left + span).sumOf { it.display.length })
        OpenAtomEditor(b, editingAtom)(left.size)
    }
    fun toggleMark(bold: Boolean) {
        val b = current ?: return
        val r = selection.value
        // A collapsed selection leaves the block untouched and records nothing in history.
        if (r.collapsed) return
        history.recordAction()
        val (left, rest) = b.spans.toList().splitAt(r.min)
        // `rest` begins at r.min, so the second cut is measured from there, not from the start of
        // the block.
        val (mid, right) = rest.splitAt(r.max - r.min)
        // Marked already over the whole selection: the button takes the mark off.
        val on = mid.any { it is Span.Text && !(if (bold) it.marks.bold else it.marks.italic) }
        val marked = mid.map {
            if (it !is Span.Text) it else it.copy(marks = if (bold) it.marks.copy(bold = on) else it.marks.copy(italic = on))
        }
        b.spans.clear()
        // joined folds the re-marked runs into neighbours that now carry the same marks, and drops
        // any empty pieces left by the cuts.
        b.spans.addAll((left + marked + right).joined())
    }

    Column(Modifier.fillMaxSize().background(Theme.parchment)) {
        EditorScreenContent(
            onBack, paper, exportMenu, scope, context, saveProject, saveSource, savePdf, onRename, exportBusy,
            exportNote, pendingBytes, historySheet, onStyle, onFont, onPageSetup = onPage, paper.style, paper.font, pane,
        )()
        // Only the Write surface below carries the toolbar and the find bar; the other panes get
        // the paper and, where needed, jump or the focused index.
        when (pane.value) {
            "Preview" -> PagePreview(paper, File(context.cacheDir, "previews").apply { mkdirs() })
            "Structure" -> StructurePane(paper, jump, focused.value, move)
            "Sources" -> SourcesPane(paper)
            "Arguments" -> ArgumentsPane(paper, afterIndex = focused.value)
            "Canvas" -> CanvasPane(paper, onOpen = jump)
            else -> {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    // Each button is enabled only while its stack has entries.
                    TextButton(onClick = history::undo, enabled = history.undoStack.isNotEmpty()) { Text("Undo") }
                    TextButton(onClick = history::redo, enabled = history.redoStack.isNotEmpty()) { Text("Redo") }
                    TextButton(onClick = { toggleMark(true) }) { Text("B", fontWeight = FontWeight.Bold) }
                    TextButton(onClick = { toggleMark(false) }) { Text("I", fontStyle = FontStyle.Italic) }
                    // The block sheet needs a block to act on, so it stays disabled until one is
                    // focused.
                    TextButton(onClick = { blockSheet = true }, enabled = current != null) { Text("¶/H") }
                    Box {
                        TextButton(onClick = { insertMenu = true }) { Text("Insert") }
                        DropdownMenu(expanded = insertMenu, onDismissRequest = { insertMenu = false }) {
                            // Each entry is a label, an enabled flag and an action; the menu
                            // closes before the action runs. Block inserts are always enabled, and
                            // atom inserts only inside a text block.
                            listOf<Triple<String, Boolean, () -> Unit>>(
                                Triple("Figure…", true) { pickImage.launch("image/*") },
                                Triple("Table", true) { insert(paper, history, focused, Block(BlockKind.Table, table = TableData())) },
                                Triple("Math block", true) { insert(paper, history, focused, Block(BlockKind.MathBlock)) },
                                Triple("Page break", true) { insert(paper, history, focused, Block(BlockKind.PageBreak)) },
                                Triple("Table of contents", true) { insert(paper, history, focused, Block(BlockKind.Toc)) },
                                Triple("Citation…", inText) { citing = true },
                                Triple("Footnote", inText) { insertAtom(Span.Footnote("")) },
                                Triple("Inline math", inText) { insertAtom(Span.Math("")) },
                                Triple("Islamic sources…", true) { islamic = true },
                            ).forEach { (label, enabled, action) ->
                                DropdownMenuItem(text = { Text(label) }, enabled = enabled, onClick = { insertMenu = false; action() })
                            }
                        }
                    }
                    // Closing the bar sets the query back to null, so reopening it starts empty.
                    TextButton(onClick = { query = if (query == null) "" else null }) { Text("Find") }
                    TextButton(onClick = { dictation = true }) { Text("Dictate") }
                }
                val q = query
                // Recomputed on every composition: the indices of blocks whose summary contains
                // the query, ignoring case.
                val matches = if (q.isNullOrBlank()) emptyList()
                else paper.blocks.indices.filter { paper.blocks[it].summary().contains(q, ignoreCase = true) }
                if (q != null) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        q, { query = it; matchCursor.value = 0 },
                        placeholder = { Text("Find in the paper") }, singleLine = true, modifier = Modifier.weight(1f),
                    )
                    // Edits can shrink the match list while the cursor keeps its old value, so the
                    // shown number is capped. Example: cursor 4 with 2 matches reads "2 / 2".
                    Text(
                        if (matches.isEmpty()) "no match" else "${matchCursor.value.coerceAtMost(matches.size - 1) + 1} / ${matches.size}",
                        color = muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp),
                    )
                    // The cursor is brought within the matches before each scroll: both scrolls throw outside them.
                    TextButton(onClick = {
                        matchCursor.value = (matchCursor.value - 1).mod(matches.size)
                        scope.launch { scrollToPreviousMatch(listState, matches, matchCursor) }
                    }, enabled = matches.isNotEmpty()) { Text("▲") }
                    // The step wraps with mod. Example: with 3 matches, moving down from index 2
                    // goes to 0, and moving up from 0 goes to 2. Both buttons are disabled when
                    // there are no matches, so mod never divides by zero.
                    TextButton(onClick = {
                        matchCursor.value = (matchCursor.value + 1).mod(matches.size)
                        scope.launch { scrollToNextMatch(listState, matches, matchCursor) }
                    }, enabled = matches.isNotEmpty()) { Text("▼") }
                }
                // Clearing jumpTo relaunches this effect, which then finds null and does nothing.
                LaunchedEffect(jumpTo.value) { jumpTo.value?.let { scrollToIndex(listState, it); jumpTo.value = null } }
                LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
                    // Items have no key, so they are matched by position; the remember calls
                    // inside TextBlock are keyed on the block to follow moves.
                    itemsIndexed(paper.blocks) { index, block ->
                        Box(Modifier.fillMaxWidth().onFocusChanged { if (it.hasFocus) FocusAtIndex(index, focused)() }) {
                            when (block.kind) {
                                BlockKind.Figure -> FigureBlock(block, { RecordBlockEdit(history)(block) }, RemoveBlockAndFocus(history, paper, index, focused))
                                BlockKind.Table -> TableBlock(block, { RecordBlockEdit(history)(block) }, RemoveBlockAndFocus(history, paper, index, focused))
                                // These kinds have no field, so clicking is the only way to focus
                                // them for the block sheet and inserts.
                                BlockKind.PageBreak, BlockKind.Toc -> Text(
                                    "— ${block.summary()} —", color = muted, fontSize = 12.sp,
                                    modifier = Modifier.fillMaxWidth().clickable(onClick = FocusAtIndex(index, focused)).padding(vertical = 10.dp),
                                )
                                else -> TextBlock(paper, index, history, focused, selection, editingAtom)
                            }
                        }
                    }
                }
            }
        }
    }

    val sheetBlock = current
    if (blockSheet && sheetBlock != null) {
        // The index is read at composition, and the move callbacks use that value, not the one
        // current when they run.
        val i = focused.value
        // The move callbacks swap with a neighbour by removing at i and inserting one step away,
        // and the focus follows the block to its new index.
        BlockSheet(
            sheetBlock,
            canMoveUp = i > 0,
            canMoveDown = i < paper.blocks.size - 1,
            onTurnInto = { history.recordAction(); sheetBlock.kind = it },
            onMoveUp = { history.recordAction(); paper.blocks.add(i - 1, paper.blocks.removeAt(i)); focused.value = i - 1 },
            onMoveDown = { history.recordAction(); paper.blocks.add(i + 1, paper.blocks.removeAt(i)); focused.value = i + 1 },
            onDuplicate = {
                insert(paper, history, focused, Block(sheetBlock.kind, sheetBlock.spans.toList(), sheetBlock.table, sheetBlock.figure))
            },
            onDelete = RemoveBlockAndFocus(history, paper, i, focused),
            onDismiss = { blockSheet = false },
        )
    }
    // Choosing a work closes the dialog first, then inserts its citation atom at the cursor
    // through insertAtom.
    if (citing) AlertDialog(
        onDismissRequest = { citing = false },
        title = { Text("Cite a work") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (paper.library.isEmpty()) Text("No works cited yet — add them in Sources.", color = muted)
                // Iterates a copy, so the list being read is not the live library.
                paper.library.toList().forEach { r ->
                    TextButton(onClick = { citing = false; insertAtom(citeSource(paper, r)) }) {
                        Text("${r.authorDate} ${r.title}", color = ink, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { citing = false }) { Text("Cancel") } },
        containerColor = surface,
    )
    // The draft is keyed on block and index, so opening a different atom starts from that atom's
    // text rather than the last draft.
    editingAtom.value?.let { (block, at, text) ->
        var draft by remember(block, at) { mutableStateOf(text) }
        // Read by index on each composition; if the index no longer exists, the span is null, the
        // title falls to the last case and Done changes nothing.
        val span = block.spans.getOrNull(at)
        AlertDialog(
            onDismissRequest = { editingAtom.value = null },
            title = { Text(when (span) { is Span.Math -> "Inline math (TeX)"; is Span.Footnote -> "Footnote"; else -> "Page or supplement" }) },
            text = { OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    val edited = when (span) {
                        is Span.Math -> span.copy(tex = draft)
                        is Span.Footnote -> span.copy(text = draft)
                        is Span.Citation -> span.copy(supplement = draft)
                        else -> null
                    }
                    if (edited != null) { history.recordAction(); block.spans[at] = edited }
                    editingAtom.value = null
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { editingAtom.value = null }) { Text("Cancel") } },
            containerColor = surface,
        )
    }
    // The sheet is told where the focus is, and it calls into history before it inserts so the
    // insert can be undone.
    if (islamic) IslamicSheet(paper, focused.value, onDismiss = { islamic = false }, onBeforeInsert = { history.recordAction() })
    if (dictation) DictationSheet(context, onDismiss = { dictation = false })
    if (historySheet.value) HistorySheet(paper, onDismiss = { historySheet.value = false })
}

/** The kinds drawn without a text field of their own. */
private val NoText = setOf(BlockKind.Figure, BlockKind.Table, BlockKind.PageBreak, BlockKind.Toc)

/** Puts [block] after the focused one, recorded, and moves the focus to it. */
private fun insert(paper: Paper, history: EditHistory, focused: MutableState<Int>, block: Block) {
    // Recorded before insertBlocks runs, so undo restores the list as it was before the new block.
    history.recordAction()
    insertBlocks(paper, focused.value, listOf(block))
    // The focus is found by searching for the block, so it does not depend on where insertBlocks
    // put it.
    focused.value = paper.blocks.indexOf(block)
}

/** A save panel that writes the bytes [staged] hands it; a failure is noted in [note]. */
@Composable
private fun rememberSaver(
    mime: String,
    note: MutableState<String?>,
    staged: () -> ByteArray?,
): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The lambda runs when the save panel returns.
    return rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri: Uri? ->
        val bytes = staged()
        if (uri != null) {
            // Null bytes cover both cleared staging and an unreadable PDF; nothing is written.
            if (bytes == null) note.value = "Export was interrupted — try again"
            else scope.launch {
                // Only a failure sets the note; a successful write leaves it as it was.
                runCatching {
                    // A null output stream makes `!!` throw inside runCatching, which ends as the
                    // failure note rather than a crash.
                    withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
                }.onFailure { note.value = it.message ?: "Export failed" }
            }
        }
    }
}

/** One text block: a field over the block's display text, styled by its kind and marks. */
@Composable
private fun TextBlock(
    paper: Paper,
    index: Int,
    history: EditHistory,
    focused: MutableState<Int>,
    selection: MutableState<TextRange>,
    editingAtom: MutableState<Triple<Block, Int, String>?>,
) {
    val block = paper.blocks[index]
    val shown = block.plain()
    // Keyed on the block object, so a block moved to a new index keeps its field state.
    var field by remember(block) { mutableStateOf(TextFieldValue(shown)) }
    // A join or an atom change the spans from outside: the field follows them, its cursor where the editor
    // put it in the block being written (after an inserted atom, at a join's seam).
    if (field.text != shown) field = TextFieldValue(
        shown, if (focused.value == index) selection.value else TextRange(field.selection.end.coerceAtMost(shown.length)),
    )
    val requester = remember { FocusRequester() }
    // Updated from onFocusChanged, so the focus effect skips blocks that already hold focus.
    var hasFocus by remember { mutableStateOf(false) }
    // A split, join, delete or jump moves `focused`; the block it names takes the focus.
    LaunchedEffect(focused.value) { if (focused.value == index && !hasFocus) runCatching { requester.requestFocus() } }
    val style = when (block.kind) {
        BlockKind.Title -> TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold)
        BlockKind.Heading1 -> TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
        BlockKind.Heading2 -> TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        BlockKind.Quote -> TextStyle(fontSize = 15.sp, fontStyle = FontStyle.Italic)
        BlockKind.Code, BlockKind.MathBlock -> TextStyle(fontSize = 14.sp, fontFamily = ComposeFontFamily.Monospace)
        else -> TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    }.copy(color = ink)
    val prefix = when (block.kind) {
        BlockKind.Bullet -> "•"
        // Counts this and the Ordered blocks directly above it. Example: blocks 3, 4 and 5 are
        // Ordered and block 2 is not; at index 5 the walk covers 5, 4 and 3 and shows "3.".
        BlockKind.Ordered -> "${(index downTo 0).takeWhile { paper.blocks[it].kind == BlockKind.Ordered }.count()}."
        BlockKind.Quote -> "│"
        else -> null
    }
    Row(
        Modifier.fillMaxWidth().background(if (block.kind == BlockKind.Callout) surface else Color.Transparent).padding(vertical = 4.dp),
    ) {
        // A fixed-width gutter, so text lines up whether or not a block has a prefix.
        if (prefix != null) Text(prefix, style = style.copy(color = muted), modifier = Modifier.width(22.dp))
        // Every change first marks this block focused and stores its selection. Styling is applied
        // only while the field text equals the block's display text; during a mismatch the raw
        // text shows unstyled, since the identity offset mapping needs the lengths to agree.
        BasicTextField(
            value = field,
            onValueChange = { v ->
                FocusAtIndex(index, focused)()
                selection.value = v.selection
                // Enter arrives as a newline: the text around it stays, and the block splits there.
                val nl = v.text.indexOf('\n')
                val text = v.text.replace("\n", "")
                if (text != field.text) {
                    // Handed the block before its spans change, so the history sees the text from
                    // before the keystroke.
                    RecordBlockEdit(history)(block)
                    // The cursor is shifted back by the number of newlines removed. Example:
                    // "ab\ncd" with the cursor at 3 becomes "abcd" with the cursor at 2.
                    val spans = block.spans.toList().retyped(field.text, text, v.selection.end - (v.text.length - text.length))
                    block.spans.clear()
                    block.spans.addAll(spans)
                }
                if (nl >= 0) {
                    // Only the first newline splits; others in pasted text are dropped. The offset
                    // of the first newline is the same in the stripped text, since nothing before
                    // it was removed.
                    SplitBlockAtOffset(history, block, paper, index)(nl)
                    focused.value = index + 1
                } else if (text != field.text) {
                    // A dropped atom shortens the text: the cursor keeps its distance from the end.
                    val now = block.plain()
                    // Example: typed text 20 long with the cursor at 10, and the rebuilt text 15
                    // long, puts the cursor at 5.
                    field = if (now == v.text) v else TextFieldValue(now, TextRange(v.selection.end - v.text.length + now.length))
                } else {
                    // A change to the selection alone keeps the spans and takes the new field
                    // value as it is.
                    field = v
                    // The cursor placed inside an atom opens it in the atom editor.
                    var end = 0
                    val hit = block.spans.indexOfFirst { s ->
                        val start = end
                        end += s.display.length
                        // Only the inside of an atom counts. Example: an atom shown as "[1]" at
                        // 5..8 opens for a cursor at 6 or 7, not at 5 or 8. A one-character atom
                        // opens with the cursor just after it.
                        s !is Span.Text && v.selection.collapsed && v.selection.start in start + 1..maxOf(start + 1, end - 1)
                    }
                    if (hit >= 0) OpenAtomEditor(block, editingAtom)(hit)
                }
            },
            modifier = Modifier
                .weight(1f)
                .focusRequester(requester)
                .onFocusChanged { hasFocus = it.isFocused; if (it.isFocused) selection.value = field.selection }
                // Backspace at the very start joins this block to the text block above.
                .onPreviewKeyEvent { e ->
                    (e.type == KeyEventType.KeyDown && e.key == Key.Backspace && field.selection == TextRange.Zero &&
                        index > 0 && paper.blocks[index - 1].kind !in NoText)
                        .also { if (it) {
                            // The key is consumed only when the join happens. The previous block's
                            // length becomes the selection first, so the merged field puts its
                            // cursor at the seam.
                            selection.value = TextRange(paper.blocks[index - 1].plain().length)
                            MergeWithPrevious(index, history, paper, block, focused)()
                        } }
                },
            textStyle = style,
            cursorBrush = SolidColor(rubric),
            visualTransformation = { t ->
                TransformedText(if (t.text == block.plain()) styled(block.spans) else t, OffsetMapping.Identity)
            },
            decorationBox = { inner ->
                if (field.text.isEmpty()) Text(if (block.kind == BlockKind.MathBlock) "TeX formula…" else "Write…", style = style.copy(color = muted.copy(alpha = 0.6f)))
                inner()
            },
        )
    }
}

/** The block's display text with its marks, and its atoms set off in the rubric colour. */
private fun styled(spans: List<Span>) = buildAnnotatedString {
    for (s in spans) {
        // Text spans take only bold and italic; the null properties leave the field's own style in
        // place.
        val style = if (s is Span.Text) {
            SpanStyle(
                fontWeight = if (s.marks.bold) FontWeight.Bold else null,
                fontStyle = if (s.marks.italic) FontStyle.Italic else null,
            )
        } else {
            // Atoms have no marks; they get the rubric colour over a faint tint of it.
            SpanStyle(color = rubric, background = rubric.copy(alpha = 0.1f))
        }
        // Each span adds exactly its display text, and the identity offset mapping needs the
        // styled text to match the field text.
        withStyle(style) { append(s.display) }
    }
}

/**
 * The spans after their display text [old] became [new] with the cursor at [cursor]: the changed
 * run is cut out, an atom it touches goes whole, and the typed text takes the marks before it.
 */
private fun List<Span>.retyped(old: String, new: String, cursor: Int): List<Span> {
    // The common prefix stops at the cursor, which settles repeated characters. Example: old "aa",
    // new "aaa", cursor 1 gives p = 1 and s = 1, so "a" is typed at 1.
    var p = 0
    while (p < minOf(old.length, new.length, cursor) && old[p] == new[p]) p++
    var s = 0
    // The suffix is capped so it never overlaps the prefix in the shorter text.
    while (s < minOf(old.length, new.length) - p && old[old.length - 1 - s] == new[new.length - 1 - s]) s++
    val end = old.length - s
    // The spans before the first changed character.
    var left = splitAt(p).first
    // An atom across the start of a deletion goes with it; a mere insertion inside one lands after it.
    if (end > p && left.sumOf { it.display.length } > p) left = left.dropLast(1)
    // A deletion types an empty run, which joined then drops. A run typed after an atom, or at the
    // start, gets default marks.
    val typed = Span.Text(new.substring(p, new.length - s), (left.lastOrNull() as? Span.Text)?.marks ?: Marks())
    // The spans after the changed run are added back, and joined merges the typed text into
    // neighbours with equal marks.
    return (left + typed + splitAt(end).second).joined()
}

/** Joins neighbouring text runs with the same marks and drops empty ones. */
private fun List<Span>.joined(): List<Span> = fold(mutableListOf()) { out, s ->
    val last = out.lastOrNull()
    when {
        // Only empty text runs are dropped; atoms stay even when their display is empty.
        s is Span.Text && s.text.isEmpty() -> {}
        // Merging happens only between two text runs, so an atom always keeps the runs on either
        // side apart.
        s is Span.Text && last is Span.Text && last.marks == s.marks -> out[out.size - 1] = last.copy(text = last.text + s.text)
        else -> out += s
    }
    out
}
