package com.obsafen.writer.nat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
@Composable
fun StylePickerSheet(
    current: CiteStyle,
    onPick: (CiteStyle) -> Unit,
    onDismiss: () -> Unit,
): Unit {
    // The query lives only while the sheet is composed, so it starts empty each time the sheet
    // opens.
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Text(
            "Citation style",
            modifier = Modifier.padding(start = 18.dp, bottom = 2.dp),
            color = ink, fontWeight = FontWeight.Bold,
        )
        Text(
            note(current.family),
            modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 4.dp),
            color = muted, fontSize = 12.sp,
        )
        // The count in the placeholder is fixed text and does not follow the size of styleGroups.
        // The same applies to the font sheet.
        SheetSearch(query, { query = it }, "Search 59 styles…")
        // An empty query matches every label, so the full list shows. Groups with no matching
        // style are dropped so their headers don't appear on their own.
        val groups = styleGroups
            .map { group -> group.name to group.styles.filter { it.label.contains(query, ignoreCase = true) } }
            .filter { it.second.isNotEmpty() }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(
                max = 460.dp
            ),
        ) {
            // The notice appears only when no group matches, and it is followed by the footer,
            // which always shows.
            if (groups.isEmpty()) item { EmptyStyleNotice(query = query) }
            groups.forEach { (group, styles) ->
                item(key = "g-$group") { GroupHeader(group) }
                items(styles, key = { it.id }) { style ->
                    StylePickerItem(style = style, onPick = onPick, current = current)
                }
            }
            item { StylePickerFooter() }
        }
    }
}

/** Bottom sheet for picking a font family, grouped and filtered by the search query. */
@Composable
fun FontPickerSheet(
    current: FontFamily,
    onPick: (FontFamily) -> Unit,
    onDismiss: () -> Unit,
): Unit {
    var query by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Text(
            "Font",
            modifier = Modifier.padding(start = 18.dp, bottom = 2.dp),
            color = ink, fontWeight = FontWeight.Bold,
        )
        SheetSearch(query, { query = it }, "Search 98 families…")
        val groups = fontGroups
            .map { group -> group.label to group.fonts.filter { it.name.contains(query, ignoreCase = true) } }
            .filter { it.second.isNotEmpty() }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(
                max = 460.dp
            ),
        ) {
            if (groups.isEmpty()) item { EmptyFontNotice(query = query) }
            groups.forEach { (group, fonts) ->
                item(key = "g-$group") { GroupHeader(group) }
                // Font names serve as keys, so the same name listed under two groups would repeat
                // a key and fail.
                items(fonts, key = { it.name }) { family ->
                    FontPickerItem(family = family, onPick = onPick, current = current)
                }
            }
            item { FontPickerFooter() }
        }
    }
}

/** A labelled, horizontally scrolling row of filter chips. */
@Composable
private fun ChipRow(
    label: String,
    options: List<Option>,
    current: String,
    onPick: (String) -> Unit,
): Unit {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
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
private fun NumberRow(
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
        TextButton(
            onClick = { onChange((value - step).coerceAtLeast(min)) },
            enabled = value > min,
        ) {
            Text("−")
        }
        Text(
            pretty(value) + suffix,
            color = ink,
            fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
        TextButton(
            onClick = { onChange((value + step).coerceAtMost(max)) },
            enabled = value < max,
        ) {
            Text("+")
        }
    }
}

/** Page setup for a single paper; changes are written straight to the paper. */
@Composable
fun PageSetupSheet(paper: Paper, onDismiss: () -> Unit): Unit {
    // Each handler below copies from this snapshot of paper.page, taken when the sheet composes.
    // Two changes made before the next recomposition would each start from the same snapshot, so
    // the second would undo the first.
    val page = paper.page

    fun set(next: PageSetup): Unit {
        paper.page = next
    }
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
            item {
                // Section — paper size
                ChipRow(
                    label = "Paper size",
                    options = PaperSizes.map { Option(it, paperLabel(it)) },
                    current = page.paper,
                    onPick = { set(page.copy(paper = it)) },
                )
            }
            item {
                // Section — orientation
                ChipRow(
                    label = "Orientation",
                    options = Orientations.map { Option(it, it) },
                    current = page.orientation,
                    onPick = { set(page.copy(orientation = it)) },
                )
            }
            item {
                // Section — columns
                ChipRow(
                    label = "Columns",
                    options = listOf(1, 2, 3).map {
                        Option(
                            id = it.toString(),
                            label = "$it ${if (it == 1) "column" else "columns"}",
                        )
                    },
                    current = page.columns.toString(),
                    onPick = { picked ->
                        set(page.copy(columns = picked.toIntOrNull() ?: page.columns))
                    },
                )
            }
            item {
                // Section — margins and gutter
                NumberRow(
                    label = "Margins",
                    value = page.margin.toDouble(),
                    step = 18.0,
                    min = 36.0,
                    max = 144.0,
                    suffix = "pt",
                    onChange = { set(page.copy(margin = it.toInt())) },
                )
                NumberRow(
                    label = "Gutter",
                    value = page.gutter.toDouble(),
                    step = 6.0,
                    min = 12.0,
                    max = 48.0,
                    suffix = "pt",
                    onChange = { set(page.copy(gutter = it.toInt())) },
                )
            }
            item {
                // Section — column balancing
                SwitchRow(
                    label = "Balance columns",
                    checked = page.balance,
                    onChange = { set(page.copy(balance = it)) },
                )
            }
        }
    }
}

/** A labelled on/off switch row. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit): Unit {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = ink, fontSize = 14.sp,
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
