package com.obsafen.writer.nat

/**
 * An inline run within a block: styled [Text], a [Citation] of the bibliography
 * entry named by its key, raw LaTeX in [Math], or [Footnote] content.
 */
sealed interface Span {
    /**
     * Marks defaults to a fresh Marks() when a text run is created without styling.
     */
    data class Text(
        val text: String,
        val marks: Marks = Marks(),
    ) : Span

    /**
     * [key] names the bibliography entry; [supplement] may be omitted and then defaults to an
     * empty string.
     */
    data class Citation(
        val key: String,
        val label: String,
        val supplement: String = "",
    ) : Span

    data class Math(val tex: String) : Span

    data class Footnote(val text: String) : Span
}

/**
 * Cuts the spans at [offset], counted in display characters: a text span across it is cut in two
 * with its marks, an atom is never cut (one across the offset stays on the left).
 */
fun List<Span>.splitAt(offset: Int): Pair<List<Span>, List<Span>> {
    val left = ArrayList<Span>()
    val right = ArrayList<Span>()
    var pos = 0
    for (s in this) {
        val end = pos + s.display.length
        when {
            end <= offset -> left += s
            pos >= offset -> right += s
            s is Span.Text -> {
                left += s.copy(text = s.text.take(offset - pos))
                right += s.copy(text = s.text.drop(offset - pos))
            }
            else -> left += s
        }
        pos = end
    }
    return left to right
}
