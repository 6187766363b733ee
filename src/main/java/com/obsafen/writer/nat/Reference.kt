package com.obsafen.writer.nat

/** One source in the reference keymap. */
data class Reference(
    val key: String,
    val author: String,
    val year: Int,
    val title: String,
    val journal: String = "",
    val type: RefType = RefType.Article,
    /** Type-specific locator, empty when there is none. */
    val locator: String = "",
) {
    /** Normal citation body: `(Author, 2020)`, or `(Author)` without a year. */
    val authorDate: String get() = if (year > 0) "($author, $year)" else "($author)"

    /** Scripture-cluster label — `(Author)` for ayah/hadith/tafsir, else null. */
    val primaryLabel: String? get() = when (type) {
        // Scripture types are cited by author alone, with no year; null means the caller uses
        // authorDate instead.
        RefType.Ayah, RefType.Hadith, RefType.Tafsir -> "($author)"
        else -> null
    }

    /**
     * With no else branch, this when must list every RefType, so adding a type breaks compilation
     * here until it gets a label.
     */
    val kindLabel: String get() = when (type) {
        RefType.Ayah -> "Ayah"; RefType.Hadith -> "Hadith"; RefType.Tafsir -> "Tafsīr"
        RefType.Book -> "Book"; RefType.Article -> "Article"
    }
}
