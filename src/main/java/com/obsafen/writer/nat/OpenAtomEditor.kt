/*
 * Opens the atom editor on a span by storing the block, the span index and the span's editable
 * text (tex, text or supplement).
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.MutableState

internal class OpenAtomEditor(
    private val block: Block,
    private val editingAtom: MutableState<Triple<Block, Int, String>?>,
) : (Int) -> Unit {
    override fun invoke(spanIndex: Int) {
        // Any other span kind, or an index out of range, gives null.
        editingAtom.value = when (val span = block.spans.getOrNull(spanIndex)) {
            is Span.Math -> Triple(block, spanIndex, span.tex)
            is Span.Footnote -> Triple(block, spanIndex, span.text)
            is Span.Citation -> Triple(block, spanIndex, span.supplement)
            else -> null
        }
    }
}
