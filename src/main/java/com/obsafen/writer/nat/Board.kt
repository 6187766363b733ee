/*
 * Shows a paper's cards in three switchable views: a pannable board where cards are dragged and
 * linked, a timeline of dated cards, and the paper's block order. CanvasPane holds the chosen
 * view, the card open in the edit dialog and the id of a card waiting to be linked. Board,
 * Timeline and ParagraphOrder read paper.canvas, paper.canvasLinks and paper.blocks, and send taps
 * back through callbacks. Card edits and drags replace the card at the index found by its id with
 * a copy, and CSV import runs from a system picker through importCsvCards before the cards are
 * appended.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Card size in dp; the board also halves these to put link ends at card centres.
 */
private const val CARD_W = 150f
private const val CARD_H = 92f

/**
 * A getter, so each use reads Theme.parchment at that moment rather than a value fixed when the
 * file loads.
 */
private val parchment get() = Theme.parchment

// Splits a CSV line on commas outside double quotes; the quote characters
// themselves are dropped and every cell is trimmed.
fun parseCsvLine(line: String): List<String> {
    // q tracks whether the scan is inside quotes; for a,"b,c", d the quoted comma is kept and the
    // result is [a, b,c, d], while an empty line gives one empty cell.
    val out = mutableListOf<String>(); val cur = StringBuilder(); var q = false
    for (ch in line) when {
        ch == '"' -> q = !q
        ch == ',' && !q -> { out += cur.toString().trim(); cur.setLength(0) }
        else -> cur.append(ch)
    }
    // The last cell is added after the loop, so a trailing comma yields a trailing empty cell:
    // "a," gives [a, ""].
    out += cur.toString().trim()
    return out
}

// One card per non-blank line: first column is the text, second an optional date.
fun importCsvCards(context: Context, uri: Uri, startIndex: Int): List<CanvasCard> {
    // Any failure opening or reading the stream, or a null stream, returns no cards; the whole
    // file is read into memory and decoded as UTF-8.
    val text = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.getOrNull() ?: return emptyList()
    // Positions come from i among non-blank lines, four per row: i = 5 gives x = 40 + 170 = 210
    // and y = 40 + 112 = 152; ids share one timestamp and differ by startIndex + i, and rows with
    // blank text are dropped only after this numbering.
    return text.lines().filter { it.isNotBlank() }.mapIndexed { i, line ->
        val c = parseCsvLine(line)
        CanvasCard(
            id = "card_${System.currentTimeMillis()}_${startIndex + i}",
            text = c.firstOrNull().orEmpty(),
            x = 40f + (i % 4) * 170f, y = 40f + (i / 4) * 112f,
            date = c.getOrNull(1).orEmpty(),
        )
    }.filter { it.text.isNotBlank() }
}

/**
 * Top-level card screen: a tab row picks the view, and the edit dialog is drawn on top whenever a
 * card is being edited.
 */
@Composable
fun CanvasPane(paper: Paper, onOpen: (Int) -> Unit = {}, modifier: Modifier = Modifier) {
    // Any view key other than "board" or "timeline" falls through to the paragraph order.
    var view by remember { mutableStateOf("board") }
    var editing by remember { mutableStateOf<CanvasCard?>(null) }
    // Holds the id of a long-pressed card; while non-null, the next tap on a card completes a link
    // instead of opening the editor.
    var linking by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current

    // A cancelled pick gives a null uri and adds nothing; the current card count is passed so new
    // ids continue from it.
    val importCsv = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { paper.canvas.addAll(importCsvCards(ctx, it, paper.canvas.size)) }
    }

    val tabs = rememberScrollState()
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(tabs).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The selected tab is drawn bold in rubric, the others in muted.
            listOf("board" to "Board", "timeline" to "Timeline", "order" to "Paragraph order").forEach { (k, label) ->
                TextButton({ view = k }) { Text(label, color = if (view == k) rubric else muted, fontWeight = if (view == k) FontWeight.Bold else FontWeight.Normal, fontSize = 13.sp) }
            }
            // Adding and importing are hidden in the order view, which lists blocks rather than
            // cards.
            if (view != "order") {
                // New cards fill a grid three per row: with five cards present the new one lands
                // at x = 30 + 2 × 166 = 362, y = 30 + 108 = 138.
                TextButton({ paper.canvas.add(CanvasCard(id = "card_${System.currentTimeMillis()}_${paper.canvas.size}",
                    text = "", x = 30f + (paper.canvas.size % 3) * 166f, y = 30f + (paper.canvas.size / 3) * 108f)) }) {
                    Text("Add card", color = ink, fontSize = 13.sp)
                }
                TextButton({ importCsv.launch("*/*") }) {
                    Text("Import CSV", color = ink, fontSize = 13.sp)
                }
            }
        }
        // Completing a link skips self-links and exact duplicates; the reverse direction still
        // counts as new, and linking is cleared in every case.
        when (view) {
            "board" -> Board(paper, linking, { linking = it }, onCompleteLink = { to ->
                val from = linking
                if (from != null && from != to && paper.canvasLinks.none { it.from == from && it.to == to }) paper.canvasLinks.add(CanvasLink(from, to))
                linking = null
            }, onEdit = { editing = it })
            "timeline" -> Timeline(paper, onEdit = { editing = it })
            else -> ParagraphOrder(paper, onOpen)
        }
    }

    // card is the snapshot taken when the card was tapped, so the dialog edits that version.
    editing?.let { card ->
        var t by remember(card.id) { mutableStateOf(card.text) }
        // Both drafts are keyed on card.id, so opening another card starts from its own text and
        // date.
        var d by remember(card.id) { mutableStateOf(card.date) }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = { TextButton({
                // The card is found again by id; if it was removed meanwhile, i is -1 and nothing
                // is written.
                val i = paper.canvas.indexOfFirst { it.id == card.id }
                if (i >= 0) paper.canvas[i] = card.copy(text = t, date = d)
                editing = null
            }) { Text("OK", color = ink) } },
            dismissButton = {
                Row {
                    // Removing a card also drops every link that starts or ends at it.
                    TextButton({ paper.canvas.removeAll { it.id == card.id }; paper.canvasLinks.removeAll { it.from == card.id || it.to == card.id }; editing = null }) { Text("Remove", color = Color(0xFF8A3324)) }
                    TextButton({ editing = null }) { Text("Cancel", color = ink) }
                }
            },
            title = { Text("Card") },
            text = {
                Column {
                    OutlinedTextField(t, { t = it }, label = { Text("Card text") })
                    OutlinedTextField(d, { d = it }, label = { Text("Date") }, singleLine = true,
                        modifier = Modifier.padding(top = 8.dp))
                    Text("A card with a date appears on the timeline. Anything sortable works \u2014 1924, 1342 AH, \u201cthird visit\u201d \u2014 the timeline orders what it can and lists the rest.", color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
                }
            },
            containerColor = surface,
        )
    }
}

/**
 * Card positions are stored in dp while pan is in pixels; drawing converts each position to pixels
 * and then adds pan.
 */
@Composable
private fun Board(paper: Paper, linking: String?, onStartLink: (String) -> Unit, onCompleteLink: (String) -> Unit, onEdit: (CanvasCard) -> Unit) {
    val density = LocalDensity.current
    var pan by remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize().background(parchment)) {
        // Dragging the empty background pans; the Unit key keeps this handler from ever
        // restarting.
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            detectDragGestures { change, drag -> change.consume(); pan += drag }
        }) {
            // Links run between card centres, shifted by the current pan.
            Canvas(Modifier.fillMaxSize()) {
                val byId = paper.canvas.associateBy { it.id }
                paper.canvasLinks.forEach { l ->
                    val a = byId[l.from] ?: return@forEach; val b = byId[l.to] ?: return@forEach
                    // Half the card size in pixels, added to both ends so lines meet card centres.
                    val off = Offset(with(density) { CARD_W.dp.toPx() } / 2, with(density) { CARD_H.dp.toPx() } / 2)
                    val fa = Offset(with(density) { a.x.dp.toPx() }, with(density) { a.y.dp.toPx() }) + pan + off
                    val fb = Offset(with(density) { b.x.dp.toPx() }, with(density) { b.y.dp.toPx() }) + pan + off
                    drawLine(muted, fa, fb, strokeWidth = 3f)
                }
            }
            paper.canvas.forEach { card ->
                val sel = linking == card.id
                // Each card is offset by its pixel position plus pan; a drag moves it, a
                // long-press starts a link, and a tap either finishes a pending link or opens the
                // editor, the tap handler restarting whenever card or linking changes so it sees
                // the current values.
                Surface(
                    Modifier.offset { IntOffset((card.x.dp.toPx() + pan.x).roundToInt(), (card.y.dp.toPx() + pan.y).roundToInt()) }
                        .size(CARD_W.dp, CARD_H.dp)
                        .pointerInput(card.id) { detectDragGestures { change, drag -> change.consume()
                            // The drag handler is keyed only on the id, so it looks the card up
                            // afresh and converts the pixel drag to dp: at density 2 a 10 px drag
                            // moves the card 5 dp.
                            val i = paper.canvas.indexOfFirst { it.id == card.id }
                            if (i >= 0) { val c = paper.canvas[i]; paper.canvas[i] = c.copy(x = c.x + with(density) { drag.x.toDp().value }, y = c.y + with(density) { drag.y.toDp().value }) }
                        } }
                        .pointerInput(card, linking) { detectTapGestures(
                            onLongPress = { onStartLink(card.id) },
                            onTap = { if (linking != null) onCompleteLink(card.id) else onEdit(card) },
                        ) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (sel) rubric.copy(alpha = 0.15f) else surface,
                    shadowElevation = 2.dp,
                ) {
                    Column(Modifier.padding(8.dp)) {
                        // Long text is cut to four lines to fit the fixed card height.
                        Text(card.text, color = ink, fontSize = 12.sp, maxLines = 4)
                        if (card.date.isNotBlank()) Spacer(Modifier.weight(1f)).let { Text(card.date, color = rubric, fontSize = 10.sp) }
                    }
                }
            }
        }
        // The usage hint appears only on an empty board.
        if (paper.canvas.isEmpty()) {
            Text("No cards yet. Add one, or import a CSV \u2014 first column the card, second an optional date.\n\nTap a card to edit it, long-press to start a link, then tap its other end.", color = muted, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center).padding(32.dp))
        }
        // A banner stays at the top while a link is waiting for its second card.
        if (linking != null) Text("Linking \u2014 tap the card to connect to", color = rubric, fontSize = 12.sp, modifier = Modifier.align(Alignment.TopCenter).padding(8.dp))
    }
}

@Composable
private fun Timeline(paper: Paper, onEdit: (CanvasCard) -> Unit) {
    // Dated cards sort by the digits in their date (no digits sorts last), ties by the raw date text.
    val dated = paper.canvas.filter { it.date.isNotBlank() }.sortedWith(compareBy({ it.date.filter { c -> c.isDigit() }.toLongOrNull() ?: Long.MAX_VALUE }, { it.date }))
    // Undated cards keep their order on the board.
    val undated = paper.canvas.filter { it.date.isBlank() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        items(dated) { c ->
            Row(Modifier.fillMaxWidth().clickable { onEdit(c) }.padding(vertical = 6.dp)) {
                Text(c.date, color = rubric, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.width(90.dp))
                Text(c.text, color = ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
            }
        }
        // The Undated heading appears only when there is something under it.
        if (undated.isNotEmpty()) item { Text("Undated", color = muted, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp)) }
        items(undated) { c ->
            Text(c.text, color = ink, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clickable { onEdit(c) }.padding(vertical = 4.dp))
        }
        // With no cards both lists are empty, so only this line shows.
        if (paper.canvas.isEmpty()) item { Text("No cards yet.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 32.dp)) }
    }
}

// The paper's blocks in order: headings as section labels, other blocks by their opening. A tap
// hands the block's index to onOpen, so the editor jumps there.
@Composable
private fun ParagraphOrder(paper: Paper, onOpen: (Int) -> Unit) {
    // These kinds are drawn bold in rubric with extra space above; every other kind is plain.
    val headings = setOf(BlockKind.Title, BlockKind.Heading1, BlockKind.Heading2)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        // i is the block's position in paper.blocks, which is what onOpen receives.
        itemsIndexed(paper.blocks) { i, b ->
            val h = b.kind in headings
            Text(b.summary(), color = if (h) rubric else ink, fontWeight = if (h) FontWeight.Bold else FontWeight.Normal, fontSize = 13.sp, maxLines = 2,
                modifier = Modifier.fillMaxWidth().clickable { onOpen(i) }.padding(top = if (h) 12.dp else 4.dp, bottom = 4.dp))
        }
        // Shown only when the paper has no blocks at all.
        if (paper.blocks.isEmpty()) item { Text("No paragraphs yet.", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 32.dp)) }
    }
}
