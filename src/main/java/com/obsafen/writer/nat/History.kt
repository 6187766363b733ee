/*
 * Shows a bottom sheet of a paper's checkpoints where the user can save a named one, delete one
 * with a long press, or restore one after confirming. The list lives in composable state and is
 * re-read from Checkpoints when the sheet first runs for a paper id and after every save, delete
 * and restore. Two state values decide which dialog shows: naming opens the save dialog, and a
 * non-null confirming opens the restore dialog. All storage calls run in the sheet's remembered
 * coroutine scope, which Compose cancels when the sheet leaves composition.
 */
package com.obsafen.writer.nat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Document history: the checkpoints of a paper kept on this device, with saving
 * a named one and restoring an earlier one.
 */

internal fun formatWhen(at: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(at))

/**
 * The opt-ins cover the experimental Material3 and foundation APIs used below, such as
 * ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HistorySheet(paper: Paper, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts empty, so the empty-state text can show briefly until the first load finishes.
    var points by remember { mutableStateOf(emptyList<Checkpoints.Checkpoint>()) }
    var naming by remember { mutableStateOf(false) }
    // The checkpoint waiting for restore confirmation. Null means no restore dialog is shown.
    var confirming by remember { mutableStateOf<Checkpoints.Checkpoint?>(null) }
    // Set only around save and restore, not delete. It disables only the "Save now" button, so
    // rows stay tappable while it is set.
    var busy by remember { mutableStateOf(false) }

    // Replaces the whole list with a fresh read instead of patching it, so each change shows
    // exactly what storage now holds.
    suspend fun refresh() { points = Checkpoints.list(context, paper.id) }
    // Keyed on the paper id, so ordinary recompositions do not reload the list. A different paper
    // id does reload it.
    LaunchedEffect(paper.id) { refresh() }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("History", color = ink, fontWeight = FontWeight.Bold)
                Text("Checkpoints of this paper, kept on this device.",
                    color = muted, fontSize = 12.sp)
            }
            Button(
                onClick = { naming = true },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = rubric),
            ) { Text("Save now") }
        }

        // Also true before the first load completes, not only when the paper has no checkpoints.
        if (points.isEmpty()) {
            Text(
                "No checkpoints yet. One is taken automatically the first time you open this " +
                    "paper each day, and you can save one now before a big change.",
                modifier = Modifier.padding(18.dp),
                color = muted, fontSize = 13.sp,
            )
        }

        // The 420dp cap keeps a long list scrolling inside the sheet instead of stretching it.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // Keying rows by checkpoint id keeps each row's identity stable when a delete shifts
            // the positions of the others.
            items(points, key = { it.id }) { cp ->
                // Tap to restore, hold to delete.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = { confirming = cp },
                            onLongClick = {
                                scope.launch {
                                    // Deletes at once with no confirmation and without setting
                                    // busy. The row disappears only after the following refresh.
                                    Checkpoints.delete(context, paper.id, cp.id)
                                    refresh()
                                }
                            },
                        )
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A blank or whitespace-only label falls back to "Checkpoint" in the muted
                        // colour, so unnamed checkpoints look different from named ones.
                        Text(
                            cp.label.ifBlank { "Checkpoint" },
                            color = if (cp.label.isNotBlank()) ink else muted,
                            fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                        )
                        // formatWhen uses the pattern "d MMM, HH:mm" in the device locale: day,
                        // short month and 24-hour time, with no year.
                        Text(
                            "${formatWhen(cp.at)} · ${cp.words} words",
                            color = muted, fontSize = 11.sp,
                        )
                    }
                }
            }
            // A single trailing item placed after all the rows, so it also appears when the list
            // is empty.
            item {
                Text(
                    "Hold one to delete it. Keeping a handful of the daily copies is plenty — " +
                        "the full year of them is a lot to scroll through.",
                    modifier = Modifier.padding(18.dp),
                    color = muted, fontSize = 11.sp,
                )
            }
        }
    }

    if (naming) {
        // The name starts empty each time the dialog opens.
        var label by remember { mutableStateOf("") }
        // Composed only while naming is true. Closing the dialog removes label from composition,
        // which is why it resets.
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text("Save a checkpoint") },
            text = {
                Column {
                    Text("A name makes it findable later — “before cutting the lit review” beats a timestamp.",
                        color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                    OutlinedTextField(
                        value = label, onValueChange = { label = it },
                        placeholder = { Text("Name (optional)") }, singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    naming = false; busy = true
                    scope.launch {
                        // Passes the text exactly as typed, which may be empty. An empty name
                        // later shows as the "Checkpoint" fallback.
                        Checkpoints.save(context, paper, label = label)
                        // busy is cleared only after the new list is loaded, so "Save now" stays
                        // disabled until the saved checkpoint appears.
                        refresh(); busy = false
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { naming = false }) { Text("Cancel") } },
            containerColor = surface,
        )
    }

    // The restore dialog exists only while a checkpoint is pending. cp is that checkpoint, and it
    // supplies the time and word count in the message.
    confirming?.let { cp ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text("Restore this version?") },
            text = {
                Text(
                    "The paper goes back to how it was on ${formatWhen(cp.at)} — " +
                    "${cp.words} words. Your current version is saved as a checkpoint first, " +
                    "so this can be undone.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null; busy = true
                    scope.launch {
                        // Saves what is here now as a pre-restore point, then replaces the paper's
                        // contents with the checkpoint's, so the restore can be undone.
                        Checkpoints.restore(context, paper, cp)
                        // Reloads the list so the checkpoint made before the restore appears in
                        // it.
                        refresh()
                        // Cleared before the sheet is dismissed, so the flag is not left set.
                        busy = false
                        // Closes the sheet only after the restore and refresh have finished,
                        // leaving the user on the paper's restored contents.
                        onDismiss()
                    }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text("Cancel") } },
            containerColor = surface,
        )
    }
}
