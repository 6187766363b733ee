package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun FatwaTab(paper: Paper, afterIndex: Int, onDismiss: () -> Unit, onBeforeInsert: () -> Unit) {
    var question by remember { mutableStateOf("") }
    var ruling by remember { mutableStateOf("") }
    var issuer by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var showEvidence by remember { mutableStateOf(true) }

    // Keys of the library references cited as evidence, in the order they were ticked.
    val evidence = remember { mutableStateListOf<String>() }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Field("Question asked", question, { question = it }, label = "Question")
        Field("The ruling / religious verdict", ruling, { ruling = it }, label = "Ruling", lines = 4)
        Field("Authority / issuing body", issuer, { issuer = it }, label = "Issuer")
        Spacer(Modifier.height(8.dp))
        Text("Reference (optional — shown after the ruling)", style = MaterialTheme.typography.labelSmall)
        Row {
            OutlinedTextField(number, { number = it }, label = { Text("No.") }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(), modifier = Modifier.weight(0.35f))
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(date, { date = it }, label = { Text("Date") }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(), modifier = Modifier.weight(0.65f))
        }

        if (paper.library.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = showEvidence, onCheckedChange = { showEvidence = it })
                Spacer(Modifier.width(8.dp))
                Text("Evidence (cite fatwas / rulings)", style = MaterialTheme.typography.bodySmall)
            }
            paper.library.forEach { ref ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking removes the key and ticking again appends it at the end, which
                    // changes its marker number.
                    Checkbox(checked = ref.key in evidence, onCheckedChange = { on ->
                        val key = ref.key
                        if (on) evidence.add(key) else evidence.remove(key)
                    })
                    Text(ref.key, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        } else {
            Text("No references in this paper’s library yet.",
                style = MaterialTheme.typography.bodySmall, color = com.obsafen.writer.ui.LocalPalette.current.inkSoft,
                textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(12.dp))
        // The button is enabled only when ruling and issuer are non-blank, so `cite` always starts
        // with the issuer's name.
        Button(onClick = {
            onBeforeInsert()
            val cite = buildString {
                append(issuer.trim())
                // With issuer " Council ", number "12" and a blank date, `cite` is "Council, no.
                // 12".
                if (number.isNotBlank()) append(", no. ${number.trim()}")
                if (date.isNotBlank()) append(", ${date.trim()}")
            }
            val blocks = buildList {
                // The question block is optional, but the ruling block is always added.
                if (question.isNotBlank()) add(Block(BlockKind.Body,
                    listOf(Span.Text("Question: ${question.trim()}"))))
                add(Block(BlockKind.Body,
                    listOf(Span.Text("${ruling.trim()} ($cite)"))))
                // Ticks are kept while the switch is off; they only take effect if it is switched
                // back on.
                if (showEvidence && evidence.isNotEmpty()) {
                    val spans = mutableListOf<Span>(Span.Text("Evidence: "))
                    evidence.forEachIndexed { i, key ->
                        val ref = paper.library.firstOrNull { it.key == key } ?: return@forEachIndexed
                        if (i > 0) spans += Span.Text("; ")
                        // The marker number is the key's 1-based position in tick order, so the
                        // third key ticked gets 3.
                        spans += Span.Citation(key, marker(paper.style, ref, i + 1))
                    }
                    add(Block(BlockKind.Body, spans))
                }
            }
            insertBlocks(paper, afterIndex, blocks)
            onDismiss()
        }, modifier = Modifier.fillMaxWidth(), enabled = ruling.isNotBlank() && issuer.isNotBlank()) {
            Icon(Icons.Default.Add, null); Text("Insert fatwa citation")
        }
    }
}
