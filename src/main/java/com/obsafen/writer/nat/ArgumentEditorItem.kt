/*
 * Renders the argument editor as the body of a lazy list item: statement, editable premise rows,
 * conclusion, status chips, the structural note, and the save, insert and cancel actions. Nothing
 * is stored here. Each edit copies the draft with one field changed and passes the new card to
 * onUpdate, so typed text only shows once the caller recomposes with that card. DraftEditor builds
 * an ArgumentEditorItem and runs its Content in the item's scope. canSave enables both Save and
 * Insert, and editingId chooses the Save button's wording.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns draft and editingId and hears of every change through onUpdate, onSave and
 * onCancel. A null editingId means the draft is a new card, not an edit.
 */
class ArgumentEditorItem(
    private val note: StructuralNote,
    private val paper: Paper,
    private val draft: ArgumentCard,
    private val canSave: Boolean,
    private val afterIndex: Int,
    private val editingId: String?,
    private val onUpdate: (ArgumentCard) -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * An extension on LazyItemScope, so the premise fields can use Modifier.weight inside their
     * Rows. Callers reach it through DraftEditor's with block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Statement (optional)",
            modifier = Modifier.padding(top = 12.dp),
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Each keystroke sends a full copy of the draft with only the statement replaced.
        OutlinedTextField(
            value = draft.statement,
            onValueChange = { onUpdate(draft.copy(statement = it)) },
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
        // Premises are addressed by list position. Typing into the second row replaces premises[1]
        // in a mutable copy, and every other entry is carried over unchanged.
        draft.premises.forEachIndexed { i, p ->
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = p,
                    onValueChange = { v ->
                        onUpdate(draft.copy(
                            premises = draft.premises.toMutableList().also { it[i] = v }
                        ))
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Premise ${i + 1}") }
                )
                // The remove button is hidden while only one premise remains, so a list with at
                // least one entry never drops to zero here. Removing index 0 from ["a", "b"]
                // leaves ["b"], and that row then loses its button.
                if (draft.premises.size > 1) {
                    TextButton(onClick = {
                        onUpdate(draft.copy(
                            premises = draft.premises.toMutableList().also { it.removeAt(i) }
                        ))
                    }) { Text("−") }
                }
            }
        }
        // Appends an empty premise. The new row shows the placeholder "Premise n", where n is its
        // one-based position.
        TextButton(
            onClick = { onUpdate(draft.copy(premises = draft.premises + "")) },
            modifier = Modifier.padding(top = 4.dp)
        ) { Text("+ premise") }
        OutlinedTextField(
            value = draft.conclusion,
            onValueChange = { onUpdate(draft.copy(conclusion = it)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            label = { Text("Conclusion (therefore…)") },
            placeholder = { Text("The argument's conclusion.") }
        )
        // Chips are keyed by the enum constant's name and display its label. valueOf turns the
        // chosen name back into an ArgStatus, and it only ever receives names taken from entries.
        ChipGroup(
            label = "Status",
            options = ArgStatus.entries.map { it.name to it.label },
            selected = draft.status.name,
            onSelect = { onUpdate(draft.copy(status = ArgStatus.valueOf(it))) }
        )
        // The note sits on its level's colour at 10% alpha, while StructuralNoteContent draws the
        // label in the full colour.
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
            // The caller replaces the card being edited or appends the draft, then resets the
            // editor.
            Button(
                onClick = onSave,
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(containerColor = rubric)
            ) { SaveButtonContent(editingId) }
            Spacer(Modifier.width(8.dp))
            // Unlike Save, this acts directly: it passes paper, afterIndex and the current draft
            // to insertArgument instead of going through a callback. It is gated by the same
            // canSave flag.
            OutlinedButton(
                onClick = { insertArgument(paper, afterIndex, draft) },
                enabled = canSave
            ) { Text("Insert into document") }
        }
        // Cancel drops the draft's changes and leaves editing mode; on its own line, as the row
        // above is already full on a phone.
        TextButton(onClick = onCancel) { Text("Cancel") }
        // Only the heading is emitted here, and only when the paper already holds at least one
        // saved argument.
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

/** The pane's draft editor: this file's editor item over the caller's draft and callbacks. */
@Composable
internal fun LazyItemScope.DraftEditor(
    draft: ArgumentCard,
    note: StructuralNote,
    canSave: Boolean,
    paper: Paper,
    afterIndex: Int,
    editingId: String?,
    onUpdate: (ArgumentCard) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) = with(ArgumentEditorItem(note, paper, draft, canSave, afterIndex, editingId, onUpdate, onSave, onCancel)) { Content() }

/** The structural check's label in its level's colour, then its detail. */
@Composable
private fun StructuralNoteContent(note: StructuralNote) {
    // The 12dp padding keeps the text clear of the tinted Surface's rounded edges.
    Column(Modifier.padding(12.dp)) {
        Text(note.label, color = note.level.color(), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(note.detail, modifier = Modifier.padding(top = 2.dp), color = ink, fontSize = 12.sp)
    }
}

/**
 * The Save button's wording comes from editingId: null gives "Save argument" for a new card, and
 * any id gives "Update argument".
 */
@Composable
private fun SaveButtonContent(editingId: String?) {
    Text(if (editingId == null) "Save argument" else "Update argument")
}
