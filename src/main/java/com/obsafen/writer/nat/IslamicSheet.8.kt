package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Gathers a fatwa by hand (question, ruling, issuer, number, date, evidence)
// and offers an insert button.
@Composable
private fun FatwaTab(paper: Paper, afterIndex: Int, onDismiss: () -> Unit, onBeforeInsert: () -> Unit) {
    // Plain remember keeps these entries only while this tab stays in composition; they are not
    // saved across configuration changes.
    var question by remember { mutableStateOf("") }
    var ruling by remember { mutableStateOf("") }
    var issuer by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    var showEvidence by remember { mutableStateOf(true) }
    // A snapshot state list, so adding or removing a key recomposes the checkboxes.
    val evidence = remember { mutableStateListOf<String>() }

    // Scrolls because the fields plus a long library list can exceed the sheet height.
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

        // With an empty library the evidence block is hidden, so insertion receives an empty
        // evidence list and the default showEvidence of true.
        if (paper.library.isNotEmpty()) {
            Text("Evidence", fontWeight = FontWeight.Bold, color = ink, modifier = Modifier.padding(top = 12.dp))
            paper.library.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Keys are added only if absent, so the list never holds a duplicate; it keeps
                    // the order in which sources were ticked, not library order.
                    Checkbox(evidence.contains(r.key), { on ->
                        if (on) { if (!evidence.contains(r.key)) evidence.add(r.key) } else evidence.remove(r.key)
                    })
                    Text("${r.kindLabel} · ${r.title}", color = ink, fontSize = 12.sp, maxLines = 2)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(showEvidence, { showEvidence = it })
                Text("Print the evidence with the ruling", color = ink, fontSize = 12.sp)
            }
        }

        // Only the ruling and the issuer gate insertion; question, number and date may stay empty.
        // isNotBlank also rejects whitespace-only input.
        val canInsert = ruling.isNotBlank() && issuer.isNotBlank()
        Button(
            onClick = { insertFatwa(
                onBeforeInsert, paper, afterIndex, onDismiss,
                issuer, number, date, evidence, question, ruling, showEvidence,
            ) },
            enabled = canInsert,
            colors = ButtonDefaults.buttonColors(containerColor = rubric),
            modifier = Modifier.padding(top = 12.dp),
        ) { Text("Insert as a fatwā") }
        // navigationBarsPadding lifts the end of the scroll area clear of the system navigation
        // bar, so the button is never hidden behind it.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}
