package com.obsafen.writer.nat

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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
    var edition by remember { mutableStateOf<Tafsir.Edition?>(null) }
    var picking by remember { mutableStateOf(false) }
    var surah by remember { mutableStateOf("") }
    var ayah by remember { mutableStateOf("") }
    var commentary by remember { mutableStateOf<Tafsir.Commentary?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        editions = Tafsir.editions()
        // The first edition is preselected. It stays null when the list comes back empty.
        edition = editions.firstOrNull()
        loading = false
        if (editions.isEmpty()) status = "Could not reach the Qur’an API — check your connection."
    }
    Column(Modifier.padding(horizontal = 18.dp).verticalScroll(rememberScrollState())) {
        Text("Commentator", color = ink, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp))
        Box {
            OutlinedButton(
                onClick = { picking = true },
                enabled = editions.isNotEmpty(),
            ) {
                Text(
                    edition?.let { "${it.name} (${it.language})" }
                        ?: if (loading) "Loading…" else "No commentators available",
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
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
            Button(
                onClick = {
                    scope.launch {
                        // Old text and messages are cleared first so that a failed fetch never
                        // leaves the previous commentary on screen.
                        busy = true; status = null; commentary = null
                        // The fields hold digits only, so toIntOrNull fails only when a field is
                        // empty or the number overflows Int, for example "99999999999".
                        val (s, a) = surah.toIntOrNull() to ayah.toIntOrNull()
                        // Say which input is wrong, not merely that one is.
                        val found = when {
                            // No message here: the Fetch button stays disabled while no edition is
                            // chosen.
                            edition == null -> null
                            s == null -> {
                                status = "Enter a surah between 1 and 114."; null
                            }
                            a == null -> {
                                status = "Enter an ayah number."; null
                            }
                            else -> {
                                // The first branch has already ruled out a null edition, hence the
                                // non-null assertion. On failure the reason string becomes the
                                // visible status.
                                val (c, why) = Tafsir.tafsirDetailed(
                                    edition!!.identifier, s, a)
                                if (c == null) status = why
                                c
                            }
                        }
                        // The progress bar goes away before any result is shown. Because
                        // commentary was cleared at the start, a failure leaves it null.
                        busy = false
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
            Text(found.text, color = ink, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            // onBeforeInsert runs before the paper changes, and the sheet closes only after the
            // insert.
            Button(
                onClick = {
                    onBeforeInsert()
                    paper.insertCommentary(afterIndex, found)
                    onDismiss()
                },
                modifier = Modifier.padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = rubric),
            ) { Text("Insert") }
        }
        // The bottom spacer keeps the last button clear of the navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}
