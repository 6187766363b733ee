package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns draft and editingId. A null editingId means the draft is a new card, not an
 * edit.
 */
class ArgumentEditorItem(
    private val note: StructuralNote,
    private val paper: Paper,
    private val draft: MutableState<ArgumentCard>,
    private val canSave: Boolean,
    private val afterIndex: Int,
    private val editingId: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Statement (optional)",
            modifier = Modifier.padding(top = 12.dp),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        OutlinedTextField(
            value = draft.value.statement,
            onValueChange = { draft.value = draft.value.copy(statement = it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            placeholder = { Text("Object of the argument…") },
            singleLine = true
        )
        Text(
            "Premises",
            modifier = Modifier.padding(top = 12.dp),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        draft.value.premises.forEachIndexed { i, p ->
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each field writes back through its captured index i. A fresh list copy gives the
                // draft a new value instead of changing the list it already holds.
                OutlinedTextField(
                    value = p,
                    onValueChange = { v ->
                        draft.value = draft.value.copy(
                            premises = draft.value.premises.toMutableList().also { it[i] = v }
                        )
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Premise ${i + 1}") }
                )
                // Removal is offered only while more than one premise exists, so this editor never
                // empties the premise list.
                if (draft.value.premises.size > 1) {
                    TextButton(onClick = {
                        draft.value = draft.value.copy(
                            premises = draft.value.premises.toMutableList().also { it.removeAt(i) }
                        )
                    }) { Text("−") }
                }
            }
        }
        // A new premise starts as an empty string and shows its numbered placeholder.
        TextButton(
            onClick = { draft.value = draft.value.copy(premises = draft.value.premises + "") },
            modifier = Modifier.padding(top = 4.dp)
        ) { Text("+ premise") }
        OutlinedTextField(
            value = draft.value.conclusion,
            onValueChange = { draft.value = draft.value.copy(conclusion = it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            label = { Text("Conclusion (therefore…)") },
            placeholder = { Text("The argument's conclusion.") }
        )
        // Options are keyed by enum name so valueOf maps the selected key straight back to an
        // ArgStatus; the label is for display only.
        ChipGroup(
            title = "Status",
            options = ArgStatus.entries.map { it.name to it.label },
            selectedKey = draft.value.status.name,
            onSelect = { draft.value = draft.value.copy(status = ArgStatus.valueOf(it)) }
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            shape = RoundedCornerShape(10.dp),
            color = note.level.color().copy(alpha = 0.1f)
        ) { StructuralNoteContent(note) }
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A stale editingId whose card is no longer in paper.arguments falls through to
            // append, so the draft is kept rather than dropped. Resetting the draft and clearing
            // editingId afterwards stops the next save from overwriting the same card.
            Button(
                onClick = {
                    // Replace the card being edited, or append the draft as a new card
                    val eid = editingId.value
                    val existing = eid?.let { paper.arguments.indexOfFirst { a -> a.id == it } } ?: -1
                    if (existing >= 0) paper.arguments[existing] = draft.value
                    else paper.arguments.add(draft.value)
                    draft.value = newCard()
                    editingId.value = null
                },
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(containerColor = rubric)
            ) { SaveButtonContent(editingId) }
            Spacer(Modifier.width(8.dp))
            // Insertion leaves paper.arguments, the draft and editingId untouched, so the same
            // draft can still be saved or inserted again.
            OutlinedButton(
                onClick = { paper.insertArgument(afterIndex, draft.value) },
                enabled = canSave
            ) { Text("Insert into document") }
        }
        if (paper.arguments.isNotEmpty()) {
            Text(
                "Saved arguments",
                modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
                color = ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
