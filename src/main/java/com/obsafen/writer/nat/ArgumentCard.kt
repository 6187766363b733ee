package com.obsafen.writer.nat

/** One argument card. */
data class ArgumentCard(
    val id: String,
    val kind: ArgKind = ArgKind.Standard,
    val statement: String = "",          // short human label
    val patternId: String = "modus-ponens",
    /** Slot bindings: key = slot name, value = the bound text. */
    val bindings: Map<String, String> = emptyMap(),
    val premises: List<String> = listOf("", ""),
    val conclusion: String = "",
    val status: ArgStatus = ArgStatus.Draft,
    val relations: List<Relation> = emptyList(),
) {
    /**
     * Recomputed from patternId on every read, never stored.
     */
    val pattern: Pattern get() = patternById(patternId)

    /** Display label: the statement, else the conclusion, else "Argument n"; cut to 60 characters. */
    fun label(index: Int): String {
        // Index is zero-based: index 0 yields "Argument 1".
        val s = statement.trim().ifBlank { conclusion.trim().ifBlank { "Argument ${index + 1}" } }
        // A 75-character label becomes 57 characters plus an ellipsis, 58 in total.
        return if (s.length > 60) s.take(57) + "…" else s
    }
}
