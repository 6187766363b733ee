/*
 * Draws the header of the sources list from state the caller owns, reading and writing its shared
 * MutableState holders so every change recomposes whatever observes them. Searches go to runSearch
 * in the supplied coroutine scope. The two entry buttons only raise flags for the caller to act
 * on. The link button starts the caller's document picker, and Refresh runs refreshLinkedLibrary
 * in the same scope. The library controls and note depend on paper.zoteroUri being non-blank.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Header item of the sources list: search field, entry buttons and the linked BibTeX library controls. */
internal class SourcesPaneItemContent(
    private val paper: Paper,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val results: MutableState<List<Sources.Result>>,
    private val manualEntry: MutableState<Boolean>,
    private val bibtexEntry: MutableState<Boolean>,
    private val linkBib: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val refreshing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            text = "Sources",
            style = TextStyle(color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        )
        Text(
            text = "Search OpenAlex — about 250M scholarly works — and add what this paper needs.",
            modifier = Modifier.padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 12.dp),
            color = muted,
            fontSize = 12.sp
        )
        // weight(1f) gives the field whatever width is left in the row after the 8 dp spacer and
        // the Search button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The keyboard Search action is not disabled like the button; runSearch itself
            // ignores a blank query or a search already running.
            OutlinedTextField(
                value = query.value,
                onValueChange = { text: String -> query.value = text },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Title, author or DOI") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { runSearch(scope, query, busy, status, results) }
                ),
                singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while the query is blank or a search is running; a query of "
            // " makes isNotBlank false, so it stays greyed out.
            Button(
                onClick = { runSearch(scope, query, busy, status, results) },
                enabled = query.value.isNotBlank() && !busy.value
            ) {
                Text("Search")
            }
        }
        // The progress bar shows only while busy is true, so it appears and disappears as a search
        // starts and ends.
        if (busy.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                color = rubric
            )
        }
        // status is read into a local because MutableState.value is a property that cannot be
        // smart cast, while the local can be narrowed to non-null for Text.
        val statusText: String? = status.value
        if (statusText != null) {
            Text(
                text = statusText,
                modifier = Modifier.padding(top = 10.dp),
                color = muted,
                fontSize = 13.sp
            )
        }
        Row(Modifier.padding(top = 10.dp)) {
            // Both entry buttons only set a flag to true; whatever observes manualEntry or
            // bibtexEntry decides what to show, and it also owns resetting the flag.
            OutlinedButton(onClick = { manualEntry.value = true }) {
                Text("Add manually")
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { bibtexEntry.value = true }) {
                Text("Paste BibTeX")
            }
        }
        Row(
            modifier = Modifier.padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(onClick = { linkBib.launch(arrayOf("*/*")) }) {
                // The label depends on whether a library Uri is already stored on the paper.
                Text(if (paper.zoteroUri.isBlank()) "Link BibTeX library" else "Change linked library")
            }
            if (paper.zoteroUri.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                // refreshing is set before the coroutine launches, so enabled turns false on the
                // next recomposition and a second tap cannot start a parallel refresh; the same
                // flag and status are handed to refreshLinkedLibrary.
                Button(
                    onClick = {
                        refreshing.value = true
                        scope.launch {
                            refreshLinkedLibrary(context, paper, status, refreshing)
                        }
                    },
                    enabled = !refreshing.value
                ) {
                    Text("Refresh")
                }
            }
        }
        // The note uses the same condition as the Refresh button, so it appears only alongside it.
        if (paper.zoteroUri.isNotBlank()) {
            Text(
                text = "Linked to a BibTeX library — Refresh re-reads it and adds anything new. Entries already here are left alone, so your cite keys never move.",
                modifier = Modifier.padding(top = 4.dp),
                color = muted,
                fontSize = 11.sp
            )
        }
        // Only the heading is drawn here, and only when the list is non-empty; the result rows
        // themselves are not part of this item.
        if (results.value.isNotEmpty()) {
            Text(
                text = "Results",
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = ink,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
