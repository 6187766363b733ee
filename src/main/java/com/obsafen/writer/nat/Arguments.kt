/*
 * Builds the pane for writing argument cards, saving them to the paper, relating them to each
 * other and splicing them into the text. ArgumentsPane owns the draft and the id of the card being
 * edited. Each save or cancel clears both, so a fresh card id starts every time. Saved cards are
 * drawn by SavedArgument, whose callbacks change `paper.arguments` in place, and ArgumentGraph
 * draws the same list as a circle of nodes. insertArgument turns a card's prose into body blocks
 * placed after an anchor block.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// === Arguments — build, check, relate and insert argument cards ===

// ===========================================================================
//  THE ARGUMENTS PANE
// ===========================================================================

@Composable
fun ArgumentsPane(
    paper: Paper,
    modifier: Modifier = Modifier,
    // The block an inserted argument follows.
    afterIndex: Int = paper.blocks.size - 1,
) {
    // Holds the card being written. When editingId is null a save adds the draft as a new card;
    // otherwise it replaces the card with that id.
    var draft by remember { mutableStateOf(newCard()) }
    var editingId by remember { mutableStateOf<String?>(null) }
    var showGraph by remember { mutableStateOf(false) }

    val pattern = draft.pattern
    // Recomputed from the draft on every recomposition, so the check and the formal form follow
    // each keystroke.
    val note = draft.check()
    val formal = draft.formalForm()
    // Saving needs at least one premise that is not blank and a conclusion that is not blank;
    // blank premises alone do not count.
    val canSave = draft.premises.any { it.isNotBlank() } && draft.conclusion.isNotBlank()

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp, 14.dp),
    ) {
        item {
            PaneHeader(paper, showGraph) { showGraph = it }
        }

        // Needs both the toggle and at least two cards. If cards are deleted down to one, the
        // graph hides but showGraph keeps its value.
        if (showGraph && paper.arguments.size > 1) {
            item { ArgumentGraph(paper.arguments) }
        }

        // ---- Pattern picker -------------------------------------------------
        item { PatternPicker(pattern, draft) { draft = it } }
        if (pattern.vars.isNotEmpty()) {
            item { PatternVars(pattern, draft) { draft = it } }
        }

        // A null formal form adds no list item at all.
        formal?.let { item { FormalFormView(it) } }

        // ---- Card editor ----------------------------------------------------
        item {
            DraftEditor(
                draft, note, canSave, paper, afterIndex,
                editingId,
                onUpdate = { draft = it },
                onSave = {
                    val id = editingId
                    if (id != null) {
                        // If no card with the edited id remains, nothing is written, but the
                        // editor still resets below.
                        val index = paper.arguments.indexOfFirst { it.id == id }
                        if (index >= 0) paper.arguments[index] = draft
                    } else {
                        // Appends without checking for duplicates; resetting the draft to
                        // newCard() straight after keeps the next save from reusing this id.
                        paper.arguments.add(draft)
                    }
                    editingId = null
                    draft = newCard()
                },
                onCancel = {
                    editingId = null
                    draft = newCard()
                },
            )
        }

        // ---- Saved cards ----------------------------------------------------
        itemsIndexed(paper.arguments) { i, card ->
            SavedArgument(
                card = card,
                index = i,
                others = paper.arguments.filter { it.id != card.id },
                onEdit = {
                    draft = card
                    editingId = card.id
                },
                onInsert = {
                    insertArgument(paper, afterIndex, card)
                },
                onDelete = {
                    paper.arguments.removeAll { it.id == card.id }
                },
                onRelate = { targetId, type ->
                    val idx = paper.arguments.indexOfFirst { it.id == card.id }
                    if (idx >= 0) {
                        // Reads the stored card again rather than the captured one, so the new
                        // relation is added to the card's current relations. An equal relation
                        // already present is not checked for, so choosing it twice stores it
                        // twice.
                        val c = paper.arguments[idx]
                        paper.arguments[idx] = c.copy(relations = c.relations + Relation(targetId, type))
                    }
                },
            )
        }

        // Leaves room below the last card at the end of the list.
        item { Spacer(Modifier.height(40.dp)) }
    }
}

/** Title, the count of saved cards, and the graph toggle once there are two cards to draw. */
@Composable
private fun PaneHeader(paper: Paper, showGraph: Boolean, onShowGraph: (Boolean) -> Unit) {
    Column {
        Text("Arguments", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val n = paper.arguments.size
            // Pluralises by count, for example 1 gives "1 saved argument" and 0 gives "0 saved
            // arguments".
            Text("$n saved argument${if (n == 1) "" else "s"}", color = muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Matches the pane's own rule that the graph needs more than one card.
            if (n > 1) {
                TextButton(onClick = { onShowGraph(!showGraph) }) { Text(if (showGraph) "Hide graph" else "Show graph") }
            }
        }
    }
}

/** The only writer of the draft's kind and pattern: a kind, then a pattern of that kind. */
@Composable
private fun PatternPicker(pattern: Pattern, draft: ArgumentCard, onChange: (ArgumentCard) -> Unit) {
    Column {
        ChipGroup(
            label = "Kind",
            options = ArgKind.entries.map { it.name to it.label },
            selected = draft.kind.name,
            // A new kind starts on its first pattern, so the pattern always belongs to the kind.
            onSelect = {
                val kind = ArgKind.valueOf(it)
                if (kind != draft.kind) onChange(draft.copy(kind = kind, patternId = patternsFor(kind).first().id))
            },
        )
        // Only patterns of the draft's current kind are offered; the selection is matched by
        // pattern id.
        ChipGroup(
            label = "Pattern",
            options = patternsFor(draft.kind).map { it.id to it.name },
            selected = pattern.id,
            onSelect = { onChange(draft.copy(patternId = it)) },
        )
    }
}

/** One field per pattern variable; the bindings fill formalForm() and feed check(). */
@Composable
private fun PatternVars(pattern: Pattern, draft: ArgumentCard, onChange: (ArgumentCard) -> Unit) {
    Column {
        Text("Variables", modifier = Modifier.padding(top = 10.dp), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Unbound variables show as empty fields. Each edit merges one entry into the bindings
        // map, so the other variables keep their values.
        pattern.vars.forEach { v ->
            OutlinedTextField(
                value = draft.bindings[v].orEmpty(),
                onValueChange = { onChange(draft.copy(bindings = draft.bindings + (v to it))) },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                label = { Text(v) },
                singleLine = true,
            )
        }
    }
}

/** The bound premises and conclusion, then the pattern's abstract shape. */
@Composable
private fun FormalFormView(form: FormalForm) {
    Column(Modifier.padding(top = 10.dp)) {
        Text("Formal form", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Premises are numbered from 1 in list order.
        form.premises.forEachIndexed { i, p -> Text("P${i + 1}. $p", color = ink, fontSize = 12.sp) }
        Text("\u2234 ${form.conclusion}", color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(form.abstract, modifier = Modifier.padding(top = 4.dp), color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Bumped before each use, so two cards made in the same millisecond still get different ids.
 */
private var counter = 0
internal fun newCard(): ArgumentCard = ArgumentCard(
    id = "arg_${System.currentTimeMillis()}_${++counter}",
)

// ===========================================================================
//  SAVED CARD
// ===========================================================================

@Composable
internal fun SavedArgument(
    card: ArgumentCard,
    index: Int,
    others: List<ArgumentCard>,
    onEdit: () -> Unit,
    onInsert: () -> Unit,
    onDelete: () -> Unit,
    onRelate: (String, RelationType) -> Unit,
) {
    // Recomputed on each recomposition of the card; the result sets the colour of the status line.
    val note = card.check()
    // Local open state of the Relate menu; each saved card has its own.
    var relating by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        colors = CardDefaults.cardColors(containerColor = surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(card.label(index), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "${card.pattern.name} \u00b7 ${card.status.label}",
                modifier = Modifier.padding(top = 2.dp),
                color = muted,
                fontSize = 11.sp,
            )
            Text(
                note.label,
                modifier = Modifier.padding(top = 4.dp),
                color = note.level.color(),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // Blank premises are dropped before numbering, so the premises ["a", "", "b"] show as
            // P1 a and P2 b.
            card.premises.filter { it.isNotBlank() }.forEachIndexed { i, p ->
                Text(
                    "P${i + 1}. $p",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ink,
                    fontSize = 12.sp,
                )
            }
            if (card.conclusion.isNotBlank()) {
                Text(
                    "\u2234 ${card.conclusion}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Only relations whose target is among the other cards are listed.
            card.relations.forEach { relation ->
                val target = others.firstOrNull { it.id == relation.targetId }
                // Relations whose target was deleted stay stored on the card but are skipped here.
                if (target != null) {
                    Text(
                        "\u2192 ${relation.type.label} \u201c${target.label(0)}\u201d",
                        modifier = Modifier.padding(top = 4.dp),
                        color = relation.type.color(),
                        fontSize = 11.sp,
                    )
                }
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onEdit) { Text("Edit") }
                TextButton(onClick = onInsert) { Text("Insert here") }
                // Others never includes this card, so a card cannot be related to itself from this
                // menu.
                if (others.isNotEmpty()) {
                    Box {
                        TextButton(onClick = { relating = true }) { Text("Relate\u2026") }
                        DropdownMenu(
                            expanded = relating,
                            onDismissRequest = { relating = false },
                        ) {
                            // Offers one item per other card and relation type, so three other
                            // cards give nine items. Choosing one reports it through onRelate and
                            // closes the menu.
                            others.forEach { other ->
                                RelationType.entries.forEach { type ->
                                    DropdownMenuItem(
                                        text = { Text("${type.label} \u201c${other.label(0)}\u201d", fontSize = 12.sp) },
                                        onClick = {
                                            onRelate(other.id, type)
                                            relating = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // The spacer pushes Delete to the far end of the row.
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        }
    }
}

// ===========================================================================
//  RELATION GRAPH
// ===========================================================================

/**
 * Draws the cards on a circle with their relations as edges: contradictions
 * in rubric, analogies dashed. Each node is coloured by its structural check.
 */
@Composable
internal fun ArgumentGraph(cards: List<ArgumentCard>) {
    // Unit-circle positions are cached by card count, starting at the top and going clockwise on
    // screen. With four cards the angles are -90°, 0°, 90° and 180°, which place the nodes top,
    // right, bottom and left.
    val positions = remember(cards.size) {
        List(cards.size) { i ->
            val angle = i * 2 * PI / cards.size - PI / 2
            Offset(cos(angle).toFloat(), sin(angle).toFloat())
        }
    }
    // If two cards share an id, the later index wins.
    val indexById = cards.withIndex().associate { (i, c) -> c.id to i }
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(240.dp)) {
            // Scales the unit positions to 72% of half the shorter canvas side, which keeps the
            // nodes inside the canvas.
            val radius = min(size.width, size.height) / 2 * 0.72f
            val centre = Offset(size.width / 2, size.height / 2)
            fun point(i: Int): Offset = centre + Offset(positions[i].x * radius, positions[i].y * radius)

            cards.forEachIndexed { i, card ->
                card.relations.forEach { relation ->
                    val target = indexById[relation.targetId]
                    // Relations to ids not in the list draw no edge.
                    if (target != null) {
                        drawLine(
                            color = relation.type.color(),
                            start = point(i),
                            end = point(target),
                            strokeWidth = 3f,
                            pathEffect = if (relation.type == RelationType.Analogous) {
                                // The pattern is 14 px of dash then a 10 px gap.
                                PathEffect.dashPathEffect(floatArrayOf(14f, 10f))
                            } else {
                                null
                            },
                        )
                    }
                }
            }
            // Nodes are drawn after all edges so the circles cover the line ends.
            cards.forEachIndexed { i, card ->
                drawCircle(color = card.check().level.color(), radius = 22f, center = point(i))
            }
        }
        // The legend under the canvas numbers cards from 1, matching their order around the
        // circle.
        cards.forEachIndexed { i, card ->
            Text("${i + 1}. ${card.label(i)}", color = card.check().level.color(), fontSize = 11.sp)
        }
    }
}

// ===========================================================================
//  CHIP GROUP
// ===========================================================================

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipGroup(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The label and the chip row are emitted as siblings with no container, so the caller's layout
    // stacks them; PatternPicker wraps both groups in a Column for this.
    Text(
        label,
        modifier = Modifier.padding(top = 10.dp),
        color = ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Chips wrap onto new lines when the row fills. Each option is an (id, text) pair; the id is
    // compared with selected and passed to onSelect.
    FlowRow(Modifier.fillMaxWidth()) {
        options.forEach { (id, text) ->
            FilterChip(
                selected = id == selected,
                onClick = { onSelect(id) },
                label = { Text(text) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }
}

/**
 * These getters read Theme on each access rather than once when the file is loaded.
 */
internal val rubric: Color get() = Theme.rubric
internal val ink: Color get() = Theme.ink
internal val surface: Color get() = Theme.surface
internal val muted: Color get() = Theme.muted
private val ochre: Color get() = Theme.ochre

/**
 * The when has no else branch, so adding an ArgValidity value requires a colour here.
 */
internal fun ArgValidity.color(): Color = when (this) {
    ArgValidity.Valid -> Theme.valid
    ArgValidity.Invalid -> rubric
    ArgValidity.Defeasible -> ochre
    ArgValidity.Unchecked -> muted
}

/**
 * The three colours match the graph: rubric for contradictions, and muted for analogies, which are
 * also dashed there.
 */
private fun RelationType.color(): Color = when (this) {
    RelationType.Supports -> ink
    RelationType.Contradicts -> rubric
    RelationType.Analogous -> muted
}

/**
 * Splice a card's derived prose into the paper after an anchor block, one
 * body block per sentence.
 */
internal fun insertArgument(paper: Paper, afterIndex: Int, card: ArgumentCard) {
    // Clamping keeps the position valid. An afterIndex of -1, which the pane passes for an empty
    // paper, inserts at 0; an index past the end appends.
    var at = (afterIndex + 1).coerceIn(0, paper.blocks.size)
    // Moving the position forward after each insert keeps sentences in order. With five blocks,
    // afterIndex 2 and two sentences, they land at 3 and 4 and the old block 3 moves to 5.
    for (sentence in card.toProse()) {
        paper.blocks.add(at, Block(BlockKind.Body, listOf(Span.Text(sentence))))
        at++
    }
}
