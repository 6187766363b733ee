package com.obsafen.writer.nat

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AyahTab(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    onBeforeInsert: () -> Unit
) {
    // All state is remembered above the early return, so it survives switching between the two
    // steps. A chosen translation and the typed ayah number stay set after picking another surah.
    val picked = remember { mutableStateOf<Surah?>(null) }
    val ayahText = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val translations = remember { mutableStateOf<List<Quran.Translation>>(emptyList()) }
    val translationId = remember { mutableStateOf(20) }
    val picking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Load the translation list once so the picker can offer them.
    LaunchedEffect(Unit) { translations.value = Quran.translations() }

    // Reading the state into a local lets the null check smart-cast it, so the code below uses a
    // non-null surah.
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
            items(surahs) { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { picked.value = s }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${s.number}.", color = Rubric, modifier = Modifier.width(40.dp))
                    Text(s.name, color = Ink, fontWeight = FontWeight.SemiBold)
                    // The weighted spacer pushes the ayah count to the row's end edge.
                    Spacer(modifier = Modifier.weight(1f))
                    Text("${s.ayahCount} ayat", color = Muted, fontSize = 12.sp)
                }
            }
        }
        // Returning here keeps the ayah controls out of composition until a surah is chosen.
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

        // The translation picker.
        Box {
            OutlinedButton(onClick = { picking.value = true }) {
                val current = translations.value.firstOrNull { it.id == translationId.value }
                // The fallback label shows while the list is still loading, or when the current id
                // is not in it.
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
            // An empty field, zero, or a number too large for Int all fail here. For example, with
            // ayahCount 7, "8" leaves Insert disabled.
            val valid = ayahText.value.toIntOrNull()?.let { it in 1..surah.ayahCount } == true
            OutlinedTextField(
                value = ayahText.value,
                onValueChange = { ayahText.value = it.filter(Char::isDigit) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ayah") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The button stays disabled while busy is true, so it cannot start a second insert
            // during one in flight.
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

        if (busy.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                color = Rubric,
            )
        }

        status.value?.let {
            Text(it, color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }

        // The typed ayah number is kept and checked again against the new surah's ayah count.
        TextButton(onClick = { picked.value = null }) { Text("Choose another surah") }
        Spacer(modifier = Modifier.navigationBarsPadding().height(12.dp))
    }
}
