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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The NAT tool drawer: pick a tool, and quoted text lands in the paper.
 */

@Composable
private fun InsertLabel() = Text("Insert into paper & cite", fontSize = 13.sp, color = Color.White)

@Composable
private fun VerifyLabel() = Text("Verify", fontSize = 12.sp)

@Composable
private fun NumberPlaceholder() =
    Text("Hadith number (e.g. 732)", fontSize = 12.sp, color = Color(0xFFAAAAAA))

@Composable
private fun CollectionItemText(c: Collection) =
    Text(c.name + " — " + c.last + " reports", fontSize = 12.sp)

@Composable
private fun TabStrip(tab: Int, onTab: (Int) -> Unit) {
    val blue = Color(0xFF2B6CB0)
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly) {
        // The tab index is the position in this list, 0 to 3, and is what onTab receives.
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

/** Append the report's blockquote + citation through the paper's update()
 *  path, then close the drawer. */
private inline fun insertReport(
    onBeforeInsert: () -> Unit, paper: Paper, found: Hadith.Report,
    afterIndex: Int, onDismiss: () -> Unit,
) {
    val quote = Hadith.html(found)
    // An empty quote inserts nothing and skips onBeforeInsert, but the drawer still closes below.
    if (quote.isNotEmpty()) {
        // Runs before the paper changes, and only when there is a quote, even if afterIndex later
        // proves out of range.
        onBeforeInsert()
        // Works on a copy of the section list; the paper changes only through the single update()
        // call below.
        val secs = paper.sections.toMutableList()
        // An afterIndex outside the sections leaves the paper untouched; the drawer still closes.
        if (afterIndex in secs.indices) {
            val sec = secs[afterIndex]
            secs[afterIndex] = sec.copy(html = sec.html + quote +
                NatComposer.citationHtml(found.citation, found.url, found.grades, true))
            paper.update(paper.copy(sections = secs))
        }
    }
    // Closes in every case, whether or not anything was inserted.
    onDismiss()
}

@Composable
private fun HadithTab(paper: Paper, afterIndex: Int, onDismiss: () -> Unit, onBeforeInsert: () -> Unit) {
    // Hadith.collections must hold at least one entry, or first() throws here.
    var collection by remember { mutableStateOf(Hadith.collections.first()) }
    var number by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Hadith.Report?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var dd by remember { mutableStateOf(false) }

    Column(Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState())) {
        Box(Modifier.padding(top = 8.dp)) {
            OutlinedButton(onClick = { dd = true }) {
                Text(collection.name + " — " + collection.last + " reports", fontSize = 12.sp, maxLines = 1)
            }
            DropdownMenu(expanded = dd, onDismissRequest = { dd = false }) {
                Hadith.collections.forEach { c -> DropdownMenuItem(
                    text = { CollectionItemText(c) },
                    onClick = { collection = c; found = null; dd = false })
                }
            }
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = number,
                onValueChange = { number = it.filter(Char::isDigit) },
                placeholder = { NumberPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            val doVerify = remember(scope) {{ startLookup(scope, { busy = it }, { status = it }, { found = it }, collection, number) }}
            Button(onClick = doVerify,
                enabled = !busy && number.toIntOrNull() != null) {
                VerifyLabel()
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp), color = rubric)
        status?.let { Text(it, fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 8.dp)) }
        found?.let { report ->
            Text(report.english, fontSize = 13.sp, color = ink, modifier = Modifier.padding(top = 10.dp))
            Text(Hadith.gradeSummary(report), fontSize = 12.sp,
                color = if (report.grades.isEmpty()) muted else rubric,
                modifier = Modifier.padding(top = 8.dp))
            // Rebuilt whenever the paper, report or target section changes, so a click inserts the
            // current report.
            val doInsert = remember(onBeforeInsert, paper, report, afterIndex, onDismiss) {{ insertReport(onBeforeInsert, paper, report, afterIndex, onDismiss) }}
            Button(onClick = doInsert,
                colors = ButtonDefaults.buttonColors(containerColor = rubric),
                modifier = Modifier.padding(top = 10.dp)) {
                InsertLabel()
            }
        }
        // Keeps the last control clear of the navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}
