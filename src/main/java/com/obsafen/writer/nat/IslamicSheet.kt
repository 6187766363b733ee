/*
 * Lets the user pull a Qur'an ayah, a hadith report, a tafsir commentary or a hand-typed fatwa
 * into a Paper as new Body blocks placed after the block at afterIndex. IslamicSheet holds only
 * the selected tab and shows one tab composable at a time; each tab keeps its own remembered state
 * and runs network lookups on a scope from rememberCoroutineScope. On Insert, the hadith, tafsir
 * and fatwa helpers call onBeforeInsert, may register a Reference through citeSource, build the
 * blocks, pass them to insertBlocks and then call onDismiss. paper.blocks and paper.library are
 * changed in place, and citation numbers depend on the order of paper.library.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Insert blocks into the paper right after the block at [afterIndex]. */
internal fun insertBlocks(paper: Paper, afterIndex: Int, blocks: List<Block>) {
    // The start is clamped so that any afterIndex works. With 3 blocks, afterIndex 1 gives 2.
    // afterIndex -1 gives 0, which is the very top. afterIndex 10 gives 3, which appends.
    var at = (afterIndex + 1).coerceIn(0, paper.blocks.size)
    // at moves forward after each add, so the blocks keep their given order in the paper. For
    // example, [X, Y] at 2 ends up at 2 and 3. An empty list leaves the paper unchanged.
    for (block in blocks) {
        paper.blocks.add(at, block)
        at++
    }
}

/** Add a source to the library (once) and build the in-text citation span for it. */
internal fun citeSource(paper: Paper, reference: Reference): Span.Citation {
    // The reference is matched by key only. If an entry with that key already exists, it is kept
    // and the other fields of the new reference are not stored.
    if (paper.library.none { it.key == reference.key }) paper.library.add(reference)
    // The index is read after the add, so it is never -1 here. Re-citing an existing key returns
    // its earlier position rather than a new one.
    val index = paper.library.indexOfFirst { it.key == reference.key }
    // The marker number is the library position plus one. With two sources already listed, a new
    // key lands at index 2 and is marked 3. The locator comes from the passed reference, not from
    // the stored entry.
    return Span.Citation(reference.key, marker(paper.style, reference, index + 1), reference.locator)
}

/**
 * The document-level Islamic-sources sheet.
 *
 * Four tabs: Ayah, Hadith, Tafsir and Fatwa. Each one inserts its result into the paper
 * after the block at [afterIndex].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IslamicSheet(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    onBeforeInsert: () -> Unit = {},
) {
    // Holds a key string rather than an index. It starts on the ayah tab and changes only through
    // the Tab clicks below.
    var tab by remember { mutableStateOf("ayah") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // The index is found by looking up the key, so this list must keep the same order as the
        // tab list below. If the two orders differ, the indicator marks the wrong tab.
        TabRow(
            selectedTabIndex = listOf("ayah", "hadith", "tafsir", "fatwa").indexOf(tab),
            containerColor = surface, contentColor = rubric,
            tabs = {
                listOf("قرآن" to "ayah", "حديث" to "hadith", "تفسير" to "tafsir", "فتوى" to "fatwa")
                    .forEach { (label, key) ->
                        Tab(selected = tab == key, onClick = { tab = key },
                            text = { Text(label) })
                    }
            },
        )
        // Caps the sheet body's height. The tabs scroll inside this space rather than growing the
        // sheet.
        Box(
            modifier = Modifier.heightIn(max = 520.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the selected tab is in composition. Switching away drops that tab's remembered
            // state, so coming back starts it fresh and re-runs its LaunchedEffect. Any key that
            // is not listed, "fatwa" included, falls through to FatwaTab.
            when (tab) {
                "hadith" -> HadithTab(paper, afterIndex, onDismiss, onBeforeInsert)
                "ayah" -> AyahTab(paper, afterIndex, onDismiss, onBeforeInsert)
                "tafsir" -> TafsirTab(paper, afterIndex, onDismiss, onBeforeInsert)
                else -> FatwaTab(paper, afterIndex, onDismiss, onBeforeInsert)
            }
        }
    }
}

/**
 * The ayah tab has two steps, chosen by whether picked is null: a surah list, then an ayah form.
 * Insert hands the states to insertAyah as MutableState objects so that it can set busy and status
 * and read the ayah and translation.
 */
@Composable
private fun AyahTab(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    onBeforeInsert: () -> Unit
) {
    // All state is remembered above the early return, so it survives switching between the two
    // steps. A chosen translation and the typed ayah number stay set after going back to the list.
    val picked = remember { mutableStateOf<Surah?>(null) }
    // Holds digits only, because the field's onValueChange filters out everything else.
    val ayahText = remember { mutableStateOf("") }
    // The message shown under the form. Null means nothing is shown.
    val status = remember { mutableStateOf<String?>(null) }
    // True while an insert is running. It disables Insert and shows the progress bar.
    val busy = remember { mutableStateOf(false) }
    // Empty until the LaunchedEffect fills it, so the menu has no items before then.
    val translations = remember { mutableStateOf<List<Quran.Translation>>(emptyList()) }
    // The selected translation's id, which starts at Quran.DEFAULT_TRANSLATION.
    val translationId = remember { mutableStateOf(Quran.DEFAULT_TRANSLATION) }
    // Controls whether the translation dropdown is open.
    val picking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Load the translation list once so the picker can offer them.
    LaunchedEffect(Unit) { translations.value = Quran.translations() }

    // Copied into a local val so that the null check below smart-casts it. A MutableState's value
    // cannot be smart-cast.
    val surah = picked.value
    if (surah == null) {
        // Step 1: pick a surah.
        LazyColumn {
            item {
                Text(
                    "Choose a surah",
                    color = Ink,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(18.dp),
                )
            }
            // A tap stores the surah, and the next recomposition shows step 2.
            items(Surahs) { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { picked.value = s }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${s.number}.", color = Rubric, modifier = Modifier.width(40.dp))
                    Text(s.name, color = Ink, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    Text("${s.ayahCount} ayat", color = Muted, fontSize = 12.sp)
                }
            }
        }
        // Leaves the composable after the list, so step 2 is not drawn on the same pass.
        return
    }

    // Step 2: choose the ayah by number.
    Column(
        modifier = Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "${surah.number}. ${surah.name} — ${surah.ayahCount} ayat",
            color = Ink,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        )
        // Values are surah numbers as strings, and the labels add the names. On a change, the
        // surah is found by its number and ayahText is cleared, because a number typed for the old
        // surah may be past the new surah's ayahCount.
        DropField("Surah", Surahs.map { it.number.toString() to "${it.number} · ${it.name} — ${it.arName}" }, surah.number.toString()) { v ->
            picked.value = Surahs.find { it.number.toString() == v }; ayahText.value = ""
        }

        // The translation picker.
        Box {
            OutlinedButton(onClick = { picking.value = true }) {
                // Shows the loaded name that matches the selected id. The fixed label covers the
                // time before the list arrives and an id that is not in the list.
                val current = translations.value.firstOrNull { it.id == translationId.value }
                Text(
                    current?.name ?: "Saheeh International",
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            DropdownMenu(
                expanded = picking.value,
                onDismissRequest = { picking.value = false },
            ) {
                // Picking an entry stores its id and closes the menu. The button label then
                // follows from the lookup above.
                translations.value.forEach { t ->
                    DropdownMenuItem(
                        text = { Text(t.name) },
                        onClick = {
                            translationId.value = t.id
                            picking.value = false
                        },
                    )
                }
            }
        }

        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text must parse and lie in 1..ayahCount. For a 7-ayah surah, "8" and "0" are
            // invalid, and so is "" (null). A digit string too long for Int also gives null. The
            // `== true` turns null into false.
            val valid = ayahText.value.toIntOrNull()?.let { it in 1..surah.ayahCount } == true
            // Pasted text keeps only its digits, so "12a" becomes "12".
            OutlinedTextField(
                value = ayahText.value,
                onValueChange = { ayahText.value = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ayah") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Disabled while busy, so one insert cannot start while another is running.
            Button(
                enabled = !busy.value && valid,
                onClick = {
                    insertAyah(
                        scope, ayahText, busy, status, surah,
                        onBeforeInsert, paper, afterIndex, onDismiss, translationId,
                    )
                },
            ) { Text("Insert") }
        }

        // The bar shows for as long as insertAyah leaves busy set.
        if (busy.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                color = Rubric,
            )
        }

        status.value?.let {
            Text(it, color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }

        // Going back clears only the surah. The remembered state above is kept for the next pick.
        TextButton(onClick = { picked.value = null }) { Text("Choose another surah") }
        Spacer(modifier = Modifier.navigationBarsPadding().height(12.dp))
    }
}

/**
 * A read-only text field with a menu of (value, label) pairs. onChange receives the value of the
 * tapped row, not its label.
 */
@Composable
private fun DropField(label: String, items: List<Pair<String, String>>, value: String?, onChange: (String?) -> Unit) {
    val labels = items.map { it.second }
    val values = items.map { it.first }
    var expanded by remember { mutableStateOf(false) }
    // A null value shows the field label. A value not found in the list gives indexOf -1, which is
    // coerced to 0 and shows the first label. For example, values ["1","2"] with value "9" shows
    // labels[0].
    val display = if (value == null) label else labels[values.indexOf(value).coerceAtLeast(0)]
    Box(modifier = Modifier.fillMaxWidth()) {
        // Typing does nothing, because the field is read-only and onValueChange is empty. Only the
        // trailing icon opens the menu.
        OutlinedTextField(value = display, onValueChange = { }, label = { Text(label) },
            singleLine = true, readOnly = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { IconButton(onClick = { expanded = true }) { Icon(Icons.Filled.ArrowDropDown, null) } })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.fillMaxWidth()) {
            // Both lists were mapped from items in the same order, so index i in labels matches
            // index i in values.
            labels.forEachIndexed { i, lbl ->
                DropdownMenuItem(text = { Text(lbl, maxLines = 2) }, onClick = { expanded = false; onChange(values[i]) })
            }
        }
    }
}

/**
 * The NAT tool drawer: pick a tool, and quoted text lands in the paper.
 */

@Composable
private fun InsertLabel() = Text("Insert into paper & cite", fontSize = 13.sp, color = Color.White)

/**
 * The label for the hadith tab's lookup button.
 */
@Composable
private fun VerifyLabel() = Text("Verify", fontSize = 12.sp)

/**
 * The placeholder for the hadith number field.
 */
@Composable
private fun NumberPlaceholder() =
    Text("Hadith number (e.g. 732)", fontSize = 12.sp, color = Color(0xFFAAAAAA))

/**
 * One collection row in the dropdown, shown as its name and its last figure followed by "reports".
 */
@Composable
private fun CollectionItemText(c: Collection) =
    Text(c.name + " — " + c.last + " reports", fontSize = 12.sp)

/**
 * A row of four tappable chips. The selected chip comes only from the tab argument, so the caller
 * owns the selection and updates it through onTab.
 */
@Composable
private fun TabStrip(tab: Int, onTab: (Int) -> Unit) {
    val blue = Color(0xFF2B6CB0)
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly) {
        // The index passed to onTab is the chip's position in this list.
        listOf("Quran", "Hadith", "Name", "Arabic").forEachIndexed { i, label ->
            Box(Modifier.clickable { onTab(i) }
                .border(1.dp, if (tab == i) blue else Color(0xFFBFC6CE), RoundedCornerShape(6.dp))
                .background(if (tab == i) blue else Color.Transparent)
                .padding(horizontal = 11.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center) {
                Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    color = if (tab == i) Color.White else blue)
            }
        }
    }
}

/** Insert the report with its citation (and grading footnote) after the block at afterIndex,
 *  then close the sheet. */
private fun insertReport(
    onBeforeInsert: () -> Unit, paper: Paper, found: Hadith.Report,
    afterIndex: Int, onDismiss: () -> Unit,
) = insertHadithCitation(onBeforeInsert, paper, found, afterIndex, onDismiss)

/**
 * The hadith tab picks a collection and a number, fetches the report, shows its English text and
 * grading, and inserts it with a citation.
 */
@Composable
private fun HadithTab(paper: Paper, afterIndex: Int, onDismiss: () -> Unit, onBeforeInsert: () -> Unit) {
    // The initial pick is the first collection, so Hadith.collections must not be empty, or
    // first() throws.
    var collection by remember { mutableStateOf(Hadith.collections.first()) }
    var number by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Hadith.Report?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var picking by remember { mutableStateOf(false) }

    Column(Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState())) {
        Box(Modifier.padding(top = 8.dp)) {
            OutlinedButton(onClick = { picking = true }) {
                Text(collection.name + " — " + collection.last + " reports", fontSize = 12.sp, maxLines = 1)
            }
            DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                // Changing the collection clears found, because the shown report belongs to the
                // old collection. The typed number is kept.
                Hadith.collections.forEach { c -> DropdownMenuItem(
                    text = { CollectionItemText(c) },
                    onClick = { collection = c; found = null; picking = false })
                }
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept, as in the other number fields.
            OutlinedTextField(value = number,
                onValueChange = { number = it.filter(Char::isDigit) },
                placeholder = { NumberPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            val doVerify = remember(scope) {{ startLookup(scope, { busy = it }, { status = it }, { found = it }, collection, number) }}
            // Disabled while a lookup runs and while the field does not parse as an Int.
            Button(onClick = doVerify,
                enabled = !busy && number.toIntOrNull() != null) {
                VerifyLabel()
            }
        }
        // busy is set by the lookup's first setter and cleared after the fetch returns.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp), color = rubric)
        status?.let { Text(it, fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 8.dp)) }
        // The report section appears only after a successful fetch has set found.
        found?.let { report ->
            Text(report.english, fontSize = 13.sp, color = ink, modifier = Modifier.padding(top = 10.dp))
            // Muted when the report has no grades, and in the accent colour when it has some.
            Text(Hadith.gradeSummary(report), fontSize = 12.sp,
                color = if (report.grades.isEmpty()) muted else rubric,
                modifier = Modifier.padding(top = 8.dp))
            // The lambda is rebuilt whenever any input changes, including the report, so Insert
            // always inserts the report now on screen.
            val doInsert = remember(onBeforeInsert, paper, report, afterIndex, onDismiss) {{ insertReport(onBeforeInsert, paper, report, afterIndex, onDismiss) }}
            Button(onClick = doInsert,
                colors = ButtonDefaults.buttonColors(containerColor = rubric),
                modifier = Modifier.padding(top = 10.dp)) {
                InsertLabel()
            }
        }
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}


/**
 * The same lookup for callers that hold MutableState objects. busy, status and report are reset
 * before launch, so the progress bar shows at once and no earlier result or message stays visible.
 */
private fun startHadithSearch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    report: MutableState<Hadith.Report?>,
    collection: MutableState<Collection>,
    number: MutableState<String>,
) {
    busy.value = true
    status.value = null
    report.value = null
    scope.launch {
        // The fetch runs inside the launched coroutine. The state values are read when it starts.
        runHadithSearch(collection, number, report, status, busy)
    }
}

/** Fetches the report and writes it, or the reason it failed, into the states; busy ends last. */
private suspend fun runHadithSearch(
    collection: MutableState<Collection>, number: MutableState<String>,
    report: MutableState<Hadith.Report?>, status: MutableState<String?>, busy: MutableState<Boolean>,
) = lookUp({ busy.value = it }, { status.value = it }, { report.value = it }, collection.value, number.value)

/** [startHadithSearch] for the tab's delegated states, which it reaches through setters. */
private fun startLookup(
    scope: CoroutineScope, setBusy: (Boolean) -> Unit, setStatus: (String?) -> Unit,
    setFound: (Hadith.Report?) -> Unit, collection: Collection, number: String,
) {
    // Reset before launching, so the UI goes straight from the old result to the progress state.
    setBusy(true); setStatus(null); setFound(null)
    scope.launch { lookUp(setBusy, setStatus, setFound, collection, number) }
}

/** The one lookup behind both: the report, or the reason it failed, through the setters; busy ends last. */
private suspend fun lookUp(
    setBusy: (Boolean) -> Unit, setStatus: (String?) -> Unit, setFound: (Hadith.Report?) -> Unit,
    collection: Collection, number: String,
) {
    // number must be a digit string in Int range, because toInt throws otherwise. Exactly one of
    // found and status is set, and the other keeps the null given to it when the lookup started.
    when (val r = Hadith.fetch(collection, number.toInt())) {
        is Hadith.Outcome.Ok -> setFound(r.report)
        is Hadith.Outcome.Failed -> setStatus(r.message)
    }
    // Set after either branch, so the progress bar disappears only once the result or the message
    // is in place.
    setBusy(false)
}

/**
 * Turns a fetched report into a library reference and up to three Body blocks, inserts them, and
 * closes the sheet.
 */
private fun insertHadithCitation(
    onBeforeInsert: () -> Unit,
    paper: Paper,
    found: Hadith.Report,
    afterIndex: Int,
    onDismiss: () -> Unit,
) {
    // Runs before paper.library or paper.blocks is changed.
    onBeforeInsert()
    // The key is built from the collection id and the report number. Citing the same report again
    // reuses its library entry and its number.
    val cit = citeSource(
        paper,
        Reference(
            key = citeKeyFor(RefType.Hadith, found.collection.id, found.number.toString()),
            author = found.collection.short,
            year = 0,
            title = "${found.collection.name}, report ${found.number}",
            type = RefType.Hadith,
            locator = found.number.toString(),
        ),
    )
    // Blocks to insert:
    //   • The Arabic matn (if present) in its own italic Body block
    //   • A Body block with the English matn, a space and the citation chip
    //   • Optional Body block with a footnote for the grading
    val blocks = buildList {
        // A blank Arabic text produces no block, rather than an empty italic paragraph.
        if (found.arabic.isNotBlank()) {
            add(
                Block(
                    kind = BlockKind.Body,
                    spans = listOf(Span.Text(found.arabic, Marks(italic = true))),
                ),
            )
        }
        // The trailing space keeps the English text apart from the citation span that follows it.
        add(
            Block(
                kind = BlockKind.Body,
                spans = listOf(
                    Span.Text("${found.english} "),
                    cit,
                ),
            ),
        )
        // Reports with no grades get no footnote block.
        if (found.grades.isNotEmpty()) {
            add(
                Block(
                    kind = BlockKind.Body,
                    spans = listOf(Span.Footnote("Grading — ${Hadith.gradeSummary(found)}")),
                ),
            )
        }
    }
    // The blocks go in as one run in list order, so the Arabic comes before the English and the
    // footnote comes last.
    insertBlocks(paper, afterIndex, blocks)
    // Closes the sheet only after the paper has been changed.
    onDismiss()
}

// Tafsir tab: picks a commentator, fetches the commentary for a surah and ayah,
// shows it and inserts it into the paper.
@Composable
private fun TafsirTab(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    onBeforeInsert: () -> Unit,
) {
    // The editions list loads once; an empty list is reported as the API being unreachable.
    var editions by remember { mutableStateOf<List<Tafsir.Edition>>(emptyList()) }
    // Null until the editions load, and null if none are returned. Fetch stays disabled while it
    // is null.
    var edition by remember { mutableStateOf<Tafsir.Edition?>(null) }
    var picking by remember { mutableStateOf(false) }
    var surah by remember { mutableStateOf("") }
    var ayah by remember { mutableStateOf("") }
    var commentary by remember { mutableStateOf<Tafsir.Commentary?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Lets the button tell "Loading…" apart from an empty result once the load has finished.
    var loading by remember { mutableStateOf(true) }
    // Runs once each time the tab enters composition. The first edition is preselected.
    LaunchedEffect(Unit) {
        editions = Tafsir.editions()
        edition = editions.firstOrNull()
        loading = false
        // The message is set only after loading ends, so an empty list reads as a failure and not
        // as still loading.
        if (editions.isEmpty()) status = "Could not reach the Qur’an API — check your connection."
    }
    Column(Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState())) {
        Text("Commentator", color = ink, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp))
        Box {
            // Disabled when no edition is available, so the menu cannot open with nothing in it.
            OutlinedButton(
                onClick = { picking = true },
                enabled = editions.isNotEmpty(),
            ) {
                // Prefers the chosen edition's name and language. Otherwise the text depends on
                // whether the load is still running.
                Text(
                    edition?.let { "${it.name} (${it.language})" }
                        ?: if (loading) "Loading…" else "No commentators available",
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // Choosing an entry only changes edition. Any commentary already shown stays until the
            // next Fetch.
            DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                editions.forEach {
                    DropdownMenuItem(
                        text = { Text("${it.name} (${it.language})") },
                        onClick = { edition = it; picking = false },
                    )
                }
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = surah, onValueChange = { surah = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f), placeholder = { Text("Surah") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = ayah, onValueChange = { ayah = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f), placeholder = { Text("Ayah") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only when an edition is chosen, both fields parse and no fetch is running.
            Button(
                onClick = {
                    scope.launch {
                        // Cleared inside the coroutine before the request, so the old commentary
                        // and message vanish while it runs.
                        busy = true; status = null; commentary = null
                        // Parses both fields. An empty or overlong field gives null.
                        val (s, a) = surah.toIntOrNull() to ayah.toIntOrNull()
                        // Say which input is wrong, not merely that one is.
                        val found = when {
                            // A missing edition ends the fetch with no result and no message.
                            edition == null -> null
                            s == null -> {
                                // The first failing input wins. A bad surah is reported even when
                                // the ayah is bad too.
                                status = "Enter a surah between 1 and 114."; null
                            }
                            a == null -> {
                                status = "Enter an ayah number."; null
                            }
                            else -> {
                                // The call returns a commentary and a reason, and the reason is
                                // shown only when no commentary came back. The `!!` is needed
                                // because a delegated var cannot be smart-cast after the null
                                // check above.
                                val (c, why) = Tafsir.tafsirDetailed(
                                    edition!!.identifier, s, a)
                                if (c == null) status = why
                                c
                            }
                        }
                        // busy ends before commentary is set, so the bar is gone when the result
                        // appears.
                        busy = false
                        // A failed fetch leaves commentary as the null it was reset to.
                        if (found != null) commentary = found
                    }
                },
                enabled = !busy && edition != null &&
                    surah.toIntOrNull() != null && ayah.toIntOrNull() != null,
            ) { Text("Fetch") }
        }
        // Committed to neither a result nor an explicit error: say it is working.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = rubric,
            )
        }
        status?.let {
            Text(it, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
        commentary?.let { found ->
            if (found.truncated) {
                Text(
                    "This commentary runs past 3500 characters. What is inserted is an excerpt, and it is marked as one.",
                    color = rubric, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp),
                )
            }
            // The whole fetched text is shown, which is what insertTafsirCitation splits into
            // paragraphs.
            Text(found.text, color = ink, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            // Inserts the commentary currently held in found.
            Button(
                onClick = { insertTafsirCitation(onBeforeInsert, paper, found, afterIndex, onDismiss) },
                modifier = Modifier.padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = rubric),
            ) { Text("Insert") }
        }
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}

/**
 * These read and write pairs give plain access to the tab's states when they are passed around as
 * MutableState objects, as launchTafsirFetch and tafsirFetch use them.
 */
private fun readEditions(editions: MutableState<List<Tafsir.Edition>>): List<Tafsir.Edition> = editions.value

private fun writeEditions(editions: MutableState<List<Tafsir.Edition>>, list: List<Tafsir.Edition>) {
    editions.value = list
}

private fun readEdition(edition: MutableState<Tafsir.Edition?>): Tafsir.Edition? = edition.value

private fun writeEdition(edition: MutableState<Tafsir.Edition?>, value: Tafsir.Edition?) {
    edition.value = value
}

private fun readPicking(picking: MutableState<Boolean>): Boolean = picking.value

private fun writePicking(picking: MutableState<Boolean>, value: Boolean) {
    picking.value = value
}

private fun readSurah(surah: MutableState<String>): String = surah.value

private fun writeSurah(surah: MutableState<String>, s: String) {
    surah.value = s
}

private fun readAyah(ayah: MutableState<String>): String = ayah.value

private fun writeAyah(ayah: MutableState<String>, s: String) {
    ayah.value = s
}

private fun readCommentary(commentary: MutableState<Tafsir.Commentary?>): Tafsir.Commentary? = commentary.value

private fun writeCommentary(commentary: MutableState<Tafsir.Commentary?>, value: Tafsir.Commentary?) {
    commentary.value = value
}

private fun readStatus(status: MutableState<String?>): String? = status.value

private fun writeStatus(status: MutableState<String?>, s: String?) {
    status.value = s
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/**
 * The MutableState form of the tab's Fetch. It resets busy, status and commentary before
 * launching, in the same order as the tab's own handler.
 */
private fun launchTafsirFetch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    commentary: MutableState<Tafsir.Commentary?>,
    edition: MutableState<Tafsir.Edition?>,
    surah: MutableState<String>,
    ayah: MutableState<String>
) {
    writeBusy(busy, true); writeStatus(status, null); writeCommentary(commentary, null)
    scope.launch {
        tafsirFetch(edition, surah, ayah, commentary, status, busy)
    }
}

/** The tab's Fetch: checks which input is missing, else asks [Tafsir.tafsirDetailed]; a failure
 *  leaves the reason in status, and busy ends before the result shows. */
private suspend fun tafsirFetch(
    edition: MutableState<Tafsir.Edition?>, surah: MutableState<String>, ayah: MutableState<String>,
    commentary: MutableState<Tafsir.Commentary?>, status: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Each input is read once when the coroutine starts, so later edits do not affect this fetch.
    val e = readEdition(edition)
    val (s, a) = readSurah(surah).toIntOrNull() to readAyah(ayah).toIntOrNull()
    val found = when {
        e == null -> null
        s == null -> { writeStatus(status, "Enter a surah between 1 and 114."); null }
        a == null -> { writeStatus(status, "Enter an ayah number."); null }
        else -> Tafsir.tafsirDetailed(e.identifier, s, a).let { (c, why) -> if (c == null) writeStatus(status, why); c }
    }
    // Cleared on every path before a result is written, matching the tab's own handler.
    writeBusy(busy, false)
    if (found != null) writeCommentary(commentary, found)
}

/**
 * Cites the commentary by edition and verse and inserts its paragraphs as Body blocks, with the
 * citation on the first block.
 */
private fun insertTafsirCitation(
    onBeforeInsert: () -> Unit,
    paper: Paper,
    found: Tafsir.Commentary,
    afterIndex: Int,
    onDismiss: () -> Unit
) {
    // Runs before paper.library or paper.blocks is changed.
    onBeforeInsert()
    // The key combines the edition name, surah and ayah, so the same edition on the same verse
    // reuses one library entry. The locator reads "surah:ayah", for example "2:5".
    val cite = citeSource(
        paper, Reference(
            key = citeKeyFor(RefType.Tafsir, found.edition.name, "${found.surah}", "${found.ayah}"),
            author = found.edition.name,
            year = 0,
            title = "${found.edition.name} on Qur'an ${found.surah}:${found.ayah}",
            type = RefType.Tafsir,
            locator = "${found.surah}:${found.ayah}",
        )
    )
    // One citation span on the first paragraph; the rest follow as
    // plain body blocks.
    val paras = found.text.split("\n\n").filter { !it.isBlank() }
    // Paragraphs are split on blank lines, and empty pieces are dropped. For example,
    // "A\n\nB\n\n\n\nC" splits into "A","B","","C" and becomes three blocks. If the text is
    // entirely blank, no block is inserted, but the reference has already been added to the
    // library.
    val blocks = paras.mapIndexed { i, p ->
        if (i == 0) {
            Block(
                BlockKind.Body,
                listOf(
                    Span.Text(p.trim() + if (found.truncated) " [excerpt] " else " "),
                    cite,
                ),
            )
        } else {
            // Later paragraphs are trimmed plain text with no citation.
            Block(BlockKind.Body, listOf(Span.Text(p.trim())))
        }
    }
    insertBlocks(paper, afterIndex, blocks)
    onDismiss()
}

// Gathers a fatwa by hand (question, ruling, issuer, number, date, evidence)
// and offers an insert button.
@Composable
private fun FatwaTab(paper: Paper, afterIndex: Int, onDismiss: () -> Unit, onBeforeInsert: () -> Unit) {
    // Each field is free text. Only ruling and issuer are checked, and only for being non-blank.
    var question by remember { mutableStateOf("") }
    var ruling by remember { mutableStateOf("") }
    var issuer by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    // Starts on, so ticked evidence is printed unless the switch is turned off.
    var showEvidence by remember { mutableStateOf(true) }
    // Holds library keys in the order they were ticked, which is the order insertFatwa prints
    // them. A state list makes each tick recompose the checkboxes.
    val evidence = remember { mutableStateListOf<String>() }

    Column(Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState())) {
        Text(
            "No fatwā API is reliable enough to trust, so this one is entered by hand — " +
                "issuer, number and date included, because a ruling without them is not citable.",
            color = muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        )
        OutlinedTextField(question, { question = it },
            label = { Text("The question it answers") },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        OutlinedTextField(ruling, { ruling = it },
            label = { Text("The fatwā (the ruling itself)") },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        OutlinedTextField(issuer, { issuer = it },
            label = { Text("Issuer: who issued it (required)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        Row(Modifier.padding(top = 6.dp)) {
            OutlinedTextField(number, { number = it },
                label = { Text("Fatwā no.") }, singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(date, { date = it },
                label = { Text("Dated") }, singleLine = true, modifier = Modifier.weight(1f))
        }

        // The evidence picker needs library entries to choose from, so an empty library shows a
        // note instead.
        if (paper.library.isNotEmpty()) {
            Text("Evidence", fontWeight = FontWeight.Bold, color = ink, modifier = Modifier.padding(top = 12.dp))
            paper.library.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The tick state comes from whether the key is in the list. The add is
                    // guarded, so a key can appear at most once.
                    Checkbox(evidence.contains(r.key), { on ->
                        if (on) { if (!evidence.contains(r.key)) evidence.add(r.key) } else evidence.remove(r.key)
                    })
                    Text("${r.kindLabel} · ${r.title}", color = ink, fontSize = 12.sp, maxLines = 2)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Controls only whether the ticked keys are printed. The ticks themselves are kept
                // either way.
                Switch(showEvidence, { showEvidence = it })
                Text("Print the evidence with the ruling", color = ink, fontSize = 12.sp)
            }
        } else {
            Text("No references in this paper’s library yet.",
                style = MaterialTheme.typography.bodySmall, color = muted,
                textAlign = TextAlign.Center)
        }

        // Question, number, date and evidence are optional.
        val canInsert = ruling.isNotBlank() && issuer.isNotBlank()
        // Passes the current field values and the live evidence list at the moment of the tap.
        Button(
            onClick = { insertFatwa(
                onBeforeInsert, paper, afterIndex, onDismiss,
                issuer, number, date, evidence, question, ruling, showEvidence,
            ) },
            enabled = canInsert,
            colors = ButtonDefaults.buttonColors(containerColor = rubric),
            modifier = Modifier.padding(top = 12.dp),
        ) { Text("Insert as a fatwā") }
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}

/** Inserts the typed fatwa: its question (if any), the ruling with its provenance, and the ticked
 *  evidence as citations when [showEvidence] is on; then closes the sheet. The Insert button is
 *  enabled only when ruling and issuer are non-blank, so `cite` always starts with the issuer's name. */
private fun insertFatwa(
    onBeforeInsert: () -> Unit, paper: Paper, afterIndex: Int, onDismiss: () -> Unit,
    issuer: String, number: String, date: String, evidence: List<String>,
    question: String, ruling: String, showEvidence: Boolean,
) {
    onBeforeInsert()
    // Fields are trimmed, and blank optional ones are left out. For example, issuer " X ", number
    // "12" and an empty date give "X, no. 12".
    val cite = buildString {
        append(issuer.trim())
        if (number.isNotBlank()) append(", no. ${number.trim()}")
        if (date.isNotBlank()) append(", ${date.trim()}")
    }
    val blocks = buildList {
        // A blank question produces no block.
        if (question.isNotBlank()) add(Block(BlockKind.Body,
            listOf(Span.Text("Question: ${question.trim()}"))))
        // The provenance goes in parentheses as plain text. The fatwa itself is never added to
        // paper.library.
        add(Block(BlockKind.Body,
            listOf(Span.Text("${ruling.trim()} ($cite)"))))
        // The evidence block is added only when the switch is on and at least one key is ticked.
        if (showEvidence && evidence.isNotEmpty()) {
            val spans = mutableListOf<Span>(Span.Text("Evidence: "))
            evidence.forEachIndexed { i, key ->
                val ref = paper.library.firstOrNull { it.key == key } ?: return@forEachIndexed
                if (i > 0) spans += Span.Text("; ")
                // Numbered as citeSource numbers: the reference's library position + 1.
                spans += Span.Citation(key, marker(paper.style, ref, paper.library.indexOf(ref) + 1))
            }
            // The block is one paragraph of "Evidence: " followed by one citation span for each
            // key found.
            add(Block(BlockKind.Body, spans))
        }
    }
    // The question, the ruling and the evidence land in that order after afterIndex.
    insertBlocks(paper, afterIndex, blocks)
    onDismiss()
}
