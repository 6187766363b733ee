/*
 * Provides the Compose bottom sheets for choosing a citation style, a font family and one paper's
 * page setup, plus the chip row and stepper rows those sheets use. The style and font sheets
 * follow one pattern: a query string remembered in the sheet, groups filtered against it on every
 * recomposition, a lazy list with a header per non-empty group, a notice when nothing matches and
 * a footer padded clear of the navigation bar. Those two sheets only report a tap through onPick;
 * the shown code neither stores the choice nor dismisses the sheet. The page setup sheet writes
 * every change straight to the paper through setPageSetup, each time copying from paper.page.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Search field shown at the top of the style and font sheets. */
@Composable
private fun SheetSearch(query: String, onQueryChange: (String) -> Unit, placeholder: String): Unit {
    // The field keeps no state of its own: it shows the caller's query and hands every edit back
    // through onQueryChange, so the sheet that owns the query decides what is displayed.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(
            horizontal = 16.dp, vertical = 6.dp
        ),
        placeholder = { Text(placeholder) },
        singleLine = true,
    )
}

/** Small group heading in the style/font sheets. */
@Composable
private fun GroupHeader(text: String): Unit {
    Text(
        text,
        modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 2.dp),
        color = muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Bottom sheet for picking a citation style, grouped and filtered by the search query. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StylePickerSheet(
    current: CiteStyle,
    onPick: (CiteStyle) -> Unit,
    onDismiss: () -> Unit,
): Unit {
    // Because the query is remembered inside the sheet, it starts empty each time the sheet enters
    // composition, so reopening the sheet shows the full list.
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Text(
            "Citation style",
            modifier = Modifier.padding(start = 18.dp, bottom = 2.dp),
            color = ink, fontWeight = FontWeight.Bold,
        )
        // Beneath the title is the note for the family of the style currently in use, not for a
        // style under the pointer.
        Text(
            current.family.note(),
            modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 4.dp),
            color = muted, fontSize = 12.sp,
        )
        // The counts in the placeholders follow the catalogues.
        SheetSearch(query, { query = it }, "Search ${AllStyles.size} styles…")
        // Each group keeps only styles whose label contains the query, ignoring case, and groups
        // left empty are dropped so no header appears without rows; an empty query matches every
        // label, because contains("") is true.
        val groups = StyleGroups
            .map { group -> group.name to group.styles.filter { it.label.contains(query, ignoreCase = true) } }
            .filter { it.second.isNotEmpty() }
        // The list's height is capped at 460dp, so a long catalogue scrolls inside the sheet
        // instead of growing it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(
                max = 460.dp
            ),
        ) {
            // Groups are empty only when the query removes every style; the notice then takes the
            // place of the rows, and the footer still follows.
            if (groups.isEmpty()) item { EmptyStyleNotice(query = query) }
            // Lazy keys must be unique across the whole list, so a style id repeated in two
            // groups, or one equal to a "g-" header key, would make the list throw.
            groups.forEach { (group, styles) ->
                item(key = "g-$group") { GroupHeader(group) }
                items(styles, key = { it.id }) { style ->
                    StylePickerItem(style = style, onPick = onPick, current = current)
                }
            }
            // The footer is the last item in every case, so the navigation-bar spacing always
            // closes the list.
            item { StylePickerFooter() }
        }
    }
}

/** Bottom sheet for picking a font family, grouped and filtered by the search query. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FontPickerSheet(
    current: FontFamily,
    onPick: (FontFamily) -> Unit,
    onDismiss: () -> Unit,
): Unit {
    // As in the style sheet, the query lives only as long as this sheet stays composed.
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Text(
            "Font",
            modifier = Modifier.padding(start = 18.dp, bottom = 2.dp),
            color = ink, fontWeight = FontWeight.Bold,
        )
        SheetSearch(query, { query = it }, "Search ${FontLibrary.size} families…")
        // Fonts are matched on their name, and the name is also their lazy key below, so a family
        // listed in two groups would give two items the same key.
        val groups = FontGroups
            .map { group -> group.label to group.fonts.filter { it.name.contains(query, ignoreCase = true) } }
            .filter { it.second.isNotEmpty() }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(
                max = 460.dp
            ),
        ) {
            // This notice appears only when the query matches no family name in any group.
            if (groups.isEmpty()) item { EmptyFontNotice(query = query) }
            groups.forEach { (group, fonts) ->
                item(key = "g-$group") { GroupHeader(group) }
                items(fonts, key = { it.name }) { family ->
                    FontPickerItem(family = family, onPick = onPick, current = current)
                }
            }
            item { FontPickerFooter() }
        }
    }
}

/** One style row; tapping it picks the style, and the current one carries a tick. */
@Composable
private fun StylePickerItem(style: CiteStyle, onPick: (CiteStyle) -> Unit, current: CiteStyle): Unit {
    // Because clickable comes before padding, the padding is part of the tap target and the whole
    // row responds.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onPick(style) }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(style.label, modifier = Modifier.weight(1f), color = ink, fontSize = 14.sp)
        // The tick compares ids rather than whole objects, so a different CiteStyle instance with
        // the current id still shows as picked.
        if (style.id == current.id) Text("✓", color = rubric, fontWeight = FontWeight.Bold)
    }
}

/** One family row: its name set in its own face, with its note beneath when it has one. */
@Composable
private fun FontPickerItem(family: FontFamily, onPick: (FontFamily) -> Unit, current: FontFamily): Unit {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onPick(family) }
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Each name is drawn with the family's own compose font, which lets the list preview
            // every face.
            Text(family.name, color = ink, fontSize = 16.sp, fontFamily = family.compose)
            // Families without a note show only their name, which keeps their row shorter.
            family.note?.let { Text(it, color = muted, fontSize = 12.sp) }
        }
        // The current family is found by name, the same field that keys the row in the list.
        if (family.name == current.name) Text("✓", color = rubric, fontWeight = FontWeight.Bold)
    }
}

/** Shown in place of the list when no style matches [query]. */
@Composable
private fun EmptyStyleNotice(query: String): Unit {
    // The query is shown as typed, inside typographic quotes.
    Text(
        "No style matches “$query”.",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        color = muted, fontSize = 13.sp,
    )
}

/** Shown in place of the list when no family matches [query]. */
@Composable
private fun EmptyFontNotice(query: String): Unit {
    Text(
        "No typeface matches “$query”.",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
        color = muted, fontSize = 13.sp,
    )
}

/**
 * Closes the style list; the spacer adds the navigation bar inset plus 12dp so the last line is
 * not hidden behind the system bar.
 */
@Composable
private fun StylePickerFooter(): Unit {
    Text(
        "The style sets how citations and the bibliography are printed.",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = muted, fontSize = 11.sp,
    )
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/**
 * Closes the font list with the same navigation-bar spacing as the style footer.
 */
@Composable
private fun FontPickerFooter(): Unit {
    Text(
        "Each name is set in its own face; the typesetter's built-in families show in a generic one.",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = muted, fontSize = 11.sp,
    )
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** A labelled, horizontally scrolling row of filter chips. */
@Composable
internal fun ChipRow(
    label: String,
    options: List<Option>,
    current: String,
    onPick: (String) -> Unit,
): Unit {
    // A chip is selected when its id equals current; the row keeps no selection itself, so a tap
    // shows as selected only after the caller updates current.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // The scroll state is remembered per row, so its horizontal position survives
        // recomposition.
        val scroll = rememberScrollState()
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(scroll),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            options.forEach { o ->
                FilterChip(
                    selected = o.id == current,
                    onClick = { onPick(o.id) },
                    label = { Text(o.label, fontSize = 12.sp) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
    }
}

/** A labelled ±-stepper for one PageSetup number. */
@Composable
internal fun NumberRow(
    label: String,
    value: Double,
    step: Double,
    min: Double,
    max: Double,
    suffix: String,
    onChange: (Double) -> Unit,
): Unit {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = ink, fontSize = 14.sp,
        )
        // The step is clamped to min, and the button turns off once the value reaches min: with
        // step 6 and min 12, 15 steps down to 12, and at 12 the button is disabled.
        TextButton(
            onClick = { onChange((value - step).coerceAtLeast(min)) },
            enabled = value > min,
        ) {
            Text("−")
        }
        // The value is formatted by pretty() and followed directly by the suffix, with no space
        // added here.
        Text(
            value.pretty() + suffix,
            color = ink,
            fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        // Mirrors the minus button: value plus step is clamped to max, and the button turns off
        // once the value reaches max.
        TextButton(
            onClick = { onChange((value + step).coerceAtMost(max)) },
            enabled = value < max,
        ) {
            Text("+")
        }
    }
}

/** Page setup for a single paper; changes are written straight to the paper. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageSetupSheet(paper: Paper, onDismiss: () -> Unit): Unit {
    // The rows show this snapshot of paper.page, taken when the sheet composes; each handler
    // copies from paper.page itself, so a second change made before the next recomposition keeps
    // the first.
    val page = paper.page
    // Scroll height is capped at 520dp, so every section scrolls inside the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Text(
            "Page setup",
            modifier = Modifier.padding(start = 18.dp),
            color = ink, fontWeight = FontWeight.Bold,
        )
        Text(
            "Applies to this paper only.",
            modifier = Modifier.padding(start = 18.dp, top = 2.dp),
            color = muted, fontSize = 12.sp,
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(
                max = 520.dp
            ),
        ) {
            // The chip row's current value is read from the snapshot, while the write copies
            // paper.page so that fields set since then are kept.
            item {
                // Section — paper size
                ChipRow(
                    label = "Paper size",
                    options = PaperSizes,
                    current = page.paperSize,
                    onPick = { setPageSetup(paper, paper.page.copy(paperSize = it)) },
                )
            }
            item {
                // Section — orientation
                ChipRow(
                    label = "Orientation",
                    options = Orientations,
                    current = page.orientation,
                    onPick = { setPageSetup(paper, paper.page.copy(orientation = it)) },
                )
            }
            // Column choices are fixed to 1, 2 and 3, with string ids because ChipRow works on
            // string ids.
            item {
                // Section — columns
                ChipRow(
                    label = "Columns",
                    options = listOf(1, 2, 3).map {
                        // The label uses the singular only for one: 1 gives "1 column", 2 gives "2
                        // columns".
                        Option(
                            id = it.toString(),
                            label = "$it ${if (it == 1) "column" else "columns"}",
                        )
                    },
                    current = page.columns.toString(),
                    onPick = { picked ->
                        setPageSetup(paper, paper.page.copy(columns = picked.toIntOrNull() ?: paper.page.columns))
                    },
                )
            }
            // The margin rows come from PageSetupMarginsItem, given the same snapshot and paper;
            // the gutter stepper shares this list item so it stays with them.
            item {
                // Section — margins and gutter
                with(PageSetupMarginsItem(page, paper)) { Content() }
                // The gutter moves in steps of 6pt between 12 and 48: from 12 it goes 18, 24 and
                // on up to 48, and a value of 45 steps up to 48 because of the clamp.
                NumberRow(
                    label = "Gutter",
                    value = page.gutter,
                    step = 6.0,
                    min = 12.0,
                    max = 48.0,
                    suffix = "pt",
                    onChange = { setPageSetup(paper, paper.page.copy(gutter = it)) },
                )
            }
            // The typography rows come from PageSetupTypographyItem, which is built from the same
            // snapshot and paper as the margin rows.
            item {
                // Section — typography
                with(PageSetupTypographyItem(page, paper)) { Content() }
            }
        }
    }
}
