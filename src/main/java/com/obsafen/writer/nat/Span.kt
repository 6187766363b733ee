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
