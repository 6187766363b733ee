package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun AyahTab(
    paper: Paper,
    surahs: List<Surah>,
    afterIndex: Int,
    onBeforeInsert: () -> Unit,
    onDismiss: () -> Unit
) {
    val s1 = strings(paper.lang)
    val scope = rememberCoroutineScope()

    // ---- Ayah tab state ----
    var picked by remember { mutableStateOf<Surah?>(null) }
    var ayahText by remember { mutableStateOf("") }
    // Holds the last failure message and is cleared when a new request starts.
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var translations by remember { mutableStateOf<List<Quran.Translation>>(emptyList()) }
    // Sent unchanged with each request until a translation is picked.
    var translationId by remember { mutableStateOf(0) }
    var picking by remember { mutableStateOf(false) }

    // Load the available translations once.
    LaunchedEffect(Unit) {
        // A failed load is ignored, leaving the list and the translation menu empty.
        Quran.translations().onSuccess { translations = it }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Each item pairs the surah number as text (the value) with its display label; choosing a
        // surah clears the ayah number typed for the previous one.
        DropField(s1.IAyahSurah, surahs.map { it.number.toString() to "${it.number} · ${it.englishName} — ${it.name}" }, picked?.number?.toString()) { v ->
            picked = surahs.find { it.number.toString() == v }; ayahText = ""
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = ayahText, onValueChange = { ayahText = it }, label = { Text(s1.IAyahNumber) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Translation picker
        Box(modifier = Modifier.fillMaxWidth()) {
            // Shows an empty name while no loaded translation has the current id.
            OutlinedTextField(value = translations.firstOrNull { it.id == translationId }?.name ?: "", onValueChange = { },
                singleLine = true, readOnly = true, modifier = Modifier.fillMaxWidth(),
                trailingIcon = { IconButton(onClick = { picking = true }) { Icon(Icons.Filled.ArrowDropDown, null) } })
            DropdownMenu(expanded = picking, onDismissRequest = { picking = false }, modifier = Modifier.fillMaxWidth()) {
                translations.forEach { t ->
                    DropdownMenuItem(text = { Text(t.name, maxLines = 2) }, onClick = { picking = false; translationId = t.id })
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Copied into a local so the smart cast to non-null works, and the launched request keeps
        // the surah that was picked at click time.
        val surah = picked
        if (surah != null) {
            Button(enabled = !busy && ayahText.isNotEmpty(), onClick = {
                val n = ayahText.toInt()
                busy = true; status = null
                scope.launch {
                    Quran.ayah(surah.number, n, translationId)
                        .onSuccess { ayah ->
                            onBeforeInsert()
                            insertAyah(paper, ayah, afterIndex)
                            // Busy is cleared before dismissing so the button is usable if the
                            // sheet is shown again.
                            busy = false; onDismiss()
                        }
                        .onFailure { status = it.message; busy = false }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(s1.IAyahInsert) }
        }

        if (status != null) { Spacer(Modifier.height(8.dp)); Text(status!!, style = MaterialTheme.typography.bodySmall) }
        if (busy) { Spacer(Modifier.height(8.dp)); CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
    }
}

@Composable
private fun DropField(label: String, items: List<Pair<String, String>>, value: String?, onChange: (String?) -> Unit) {
    val labels = items.map { it.second }
    val values = items.map { it.first }
    var exp by remember { mutableStateOf(false) }
    // A null value shows the field label; a value not found in items gives index -1, which is
    // clamped to show the first label.
    val display = if (value == null) label else labels[values.indexOf(value).coerceAtLeast(0)]
    Box(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(value = display, onValueChange = { }, label = { Text(label) },
            singleLine = true, readOnly = true, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { IconButton(onClick = { exp = true }) { Icon(Icons.Filled.ArrowDropDown, null) } })
        DropdownMenu(expanded = exp, onDismissRequest = { exp = false }, modifier = Modifier.fillMaxWidth()) {
            labels.forEachIndexed { i, lbl ->
                DropdownMenuItem(text = { Text(lbl, maxLines = 2) }, onClick = { exp = false; onChange(values[i]) })
            }
        }
    }
}
