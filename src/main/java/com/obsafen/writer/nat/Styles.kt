/*
 * Holds a fixed catalog of citation styles grouped by field, flattened in order into one list
 * whose first entry is the default. Stored ids are resolved back to styles, falling back to that
 * default for null or unknown ids. CSL ids become Typst style names through a small override
 * table, and every other id passes through unchanged. The in-text marker for a citation is chosen
 * by the style's family, from the citation number or the reference's labels, and each family also
 * has a one-line description for display.
 */
package com.obsafen.writer.nat

// --- Citation-style catalog -------------------------------------------------

val StyleGroups: List<StyleGroup> = listOf(
    StyleGroup("General & Humanities", listOf(
        CiteStyle("apa", "APA (American Psychological Association)", CiteFamily.AuthorDate),
        CiteStyle("mla", "MLA (Modern Language Association)", CiteFamily.Author),
        CiteStyle("modern-language-association-8", "MLA (8th edition)", CiteFamily.Author),
        CiteStyle("chicago-author-date", "Chicago (author–date)", CiteFamily.AuthorDate),
        CiteStyle("chicago-notes", "Chicago (notes–bibliography)", CiteFamily.Note),
        CiteStyle("chicago-fullnotes", "Chicago (full notes)", CiteFamily.Note),
        CiteStyle("turabian-author-date", "Turabian (author–date)", CiteFamily.AuthorDate),
        CiteStyle("turabian-fullnote-8", "Turabian (full note, 8th)", CiteFamily.Note),
        CiteStyle("modern-humanities-research-association", "MHRA", CiteFamily.Note),
        CiteStyle("harvard1", "Harvard (Cite Them Right)", CiteFamily.AuthorDate),
    )),
    StyleGroup("Social science", listOf(
        CiteStyle("american-sociological-association", "American Sociological Association", CiteFamily.AuthorDate),
        CiteStyle("american-anthropological-association", "American Anthropological Association", CiteFamily.AuthorDate),
        CiteStyle("american-political-science-association", "American Political Science Association", CiteFamily.AuthorDate),
    )),
    StyleGroup("Engineering & CS", listOf(
        CiteStyle("ieee", "IEEE", CiteFamily.Numeric),
        CiteStyle("institute-of-physics-numeric", "Institute of Physics (numeric)", CiteFamily.Numeric),
        CiteStyle("springer-lecture-notes-in-computer-science", "Springer LNCS", CiteFamily.Numeric),
        CiteStyle("american-society-of-civil-engineers", "ASCE", CiteFamily.AuthorDate),
        CiteStyle("american-society-of-mechanical-engineers", "ASME", CiteFamily.Numeric),
        CiteStyle("american-institute-of-aeronautics-and-astronautics", "AIAA", CiteFamily.Numeric),
        CiteStyle("the-institution-of-engineering-and-technology", "IET", CiteFamily.Numeric),
    )),
    StyleGroup("Medicine & Life science", listOf(
        CiteStyle("vancouver", "Vancouver", CiteFamily.NumericParen),
        CiteStyle("vancouver-superscript", "Vancouver (superscript)", CiteFamily.NumericSuper),
        CiteStyle("ama", "AMA (American Medical Association)", CiteFamily.NumericSuper),
        CiteStyle("lancet", "The Lancet", CiteFamily.NumericSuper),
        CiteStyle("british-medical-journal", "BMJ", CiteFamily.Numeric),
        CiteStyle("biomed-central", "BioMed Central", CiteFamily.Numeric),
        CiteStyle("cell", "Cell", CiteFamily.NumericSuper),
        CiteStyle("elsevier-vancouver", "Elsevier (Vancouver)", CiteFamily.Numeric),
        CiteStyle("sage-vancouver", "SAGE (Vancouver)", CiteFamily.NumericSuper),
        CiteStyle("springer-vancouver", "Springer (Vancouver)", CiteFamily.Numeric),
        CiteStyle("mary-ann-liebert-vancouver", "Mary Ann Liebert (Vancouver)", CiteFamily.NumericSuper),
        CiteStyle("karger", "Karger", CiteFamily.Numeric),
        CiteStyle("current-opinion", "Current Opinion", CiteFamily.Numeric),
        CiteStyle("annual-reviews", "Annual Reviews", CiteFamily.NumericParen),
        CiteStyle("annual-reviews-author-date", "Annual Reviews (author–date)", CiteFamily.AuthorDate),
        CiteStyle("cse", "CSE (Council of Science Editors, author–date)", CiteFamily.AuthorDate),
        CiteStyle("council-of-science-editors", "Council of Science Editors (numeric)", CiteFamily.Numeric),
    )),
    StyleGroup("Physical science & Chemistry", listOf(
        CiteStyle("nature", "Nature", CiteFamily.NumericSuper),
        CiteStyle("acs", "ACS (American Chemical Society)", CiteFamily.NumericSuper),
        CiteStyle("angewandte-chemie", "Angewandte Chemie", CiteFamily.Numeric),
        CiteStyle("royal-society-of-chemistry", "Royal Society of Chemistry", CiteFamily.NumericSuper),
        CiteStyle("american-institute-of-physics", "American Institute of Physics", CiteFamily.NumericSuper),
        CiteStyle("american-physics-society", "American Physical Society", CiteFamily.Numeric),
        CiteStyle("american-geophysical-union", "American Geophysical Union", CiteFamily.AuthorDate),
        CiteStyle("american-meteorological-society", "American Meteorological Society", CiteFamily.AuthorDate),
        CiteStyle("copernicus", "Copernicus", CiteFamily.AuthorDate),
        CiteStyle("elsevier-harvard", "Elsevier (Harvard)", CiteFamily.AuthorDate),
        CiteStyle("elsevier-with-titles", "Elsevier (with titles)", CiteFamily.Numeric),
        CiteStyle("spie", "SPIE", CiteFamily.NumericSuper),
        CiteStyle("multidisciplinary-digital-publishing-institute", "MDPI", CiteFamily.Numeric),
        CiteStyle("frontiers", "Frontiers", CiteFamily.AuthorDate),
        CiteStyle("trends", "Trends (Cell Press)", CiteFamily.Numeric),
    )),
    StyleGroup("Standards & International", listOf(
        CiteStyle("iso-690-numeric", "ISO 690 (numeric)", CiteFamily.NumericParen),
        CiteStyle("iso-690-author-date", "ISO 690 (author–date)", CiteFamily.AuthorDate),
        CiteStyle("gb-7714-2015-numeric", "GB/T 7714-2015 (numeric)", CiteFamily.Numeric),
        CiteStyle("gb-7714-2015-author-date", "GB/T 7714-2015 (author–date)", CiteFamily.AuthorDate),
        CiteStyle("gb-7714-2015-note", "GB/T 7714-2015 (note)", CiteFamily.Note),
        CiteStyle("associacao-brasileira-de-normas-tecnicas", "ABNT (Brazil)", CiteFamily.AuthorDate),
        CiteStyle("deutsche-sprache", "Deutsche Sprache", CiteFamily.AuthorDate),
    )),
)

/**
 * Flattening keeps group order and then list order, so styleById returns the earliest style with a
 * matching id. Top-level values initialize in file order, so this must stay below StyleGroups and
 * above DefaultStyle; otherwise it would be read before it is set.
 */
val AllStyles: List<CiteStyle> = StyleGroups.flatMap { it.styles }
/**
 * This currently resolves to the apa entry because that entry heads the first group. Reordering
 * the catalog changes the default and therefore what styleById returns for null or unknown ids.
 * first() throws if the catalog is ever empty.
 */
val DefaultStyle: CiteStyle = AllStyles.first()

/** The style with [id], or [DefaultStyle] when there is none. */
fun styleById(id: String?): CiteStyle = AllStyles.find { it.id == id } ?: DefaultStyle

/**
 * Map a CSL style id to the Typst style name where the two differ.
 * Everything else maps 1:1.
 */
private val TypstStyleNames = mapOf(
    "mla" to "modern-language-association",
    "harvard1" to "harvard-cite-them-right",
    "acs" to "american-chemical-society",
    "ama" to "american-medical-association",
    "cse" to "council-of-science-editors-author-date",
    "lancet" to "the-lancet",
)

/**
 * Looks the id up in the override table and otherwise returns it as is. For example, harvard1
 * becomes harvard-cite-them-right, while ieee is absent from the table and stays ieee.
 */
fun CiteStyle.typstName(): String = TypstStyleNames[id] ?: id

/** Marker text for a citation span under [style]. */
fun marker(style: CiteStyle, ref: Reference, number: Int): String = when (style.family) {
    // Numeric families print only the number and ignore the reference: for number 3 this branch
    // gives [3] and the next gives (3).
    CiteFamily.Numeric -> "[$number]"
    CiteFamily.NumericParen -> "($number)"
    // Note styles share the raised marker with NumericSuper. Each decimal digit is mapped to its
    // raised form, so 12 becomes ¹².
    CiteFamily.NumericSuper, CiteFamily.Note -> superscript(number)
    // A non-null primaryLabel on the reference wins. Only when it is null is the computed
    // authorDate used, and number is ignored.
    CiteFamily.AuthorDate -> ref.primaryLabel ?: ref.authorDate
    // Same precedence as the author–date branch, but the fallback wraps the bare author in
    // parentheses, whereas authorDate is used exactly as the reference gives it.
    CiteFamily.Author -> ref.primaryLabel ?: "(${ref.author})"
}

/** One-line description of how a family prints citations. */
fun CiteFamily.note(): String = when (this) {
    // Neither this when nor the one in marker has an else branch, so adding a CiteFamily value
    // fails to compile until each gets a case. These sentences are display text only and do not
    // drive formatting.
    CiteFamily.Numeric -> "Prints a bracketed number — [1] — with the sources in the bibliography."
    CiteFamily.NumericParen -> "Prints a number in parentheses — (1)."
    CiteFamily.NumericSuper -> "Prints a raised number — ¹."
    CiteFamily.Note -> "Prints a raised number and the full reference in a page footnote."
    CiteFamily.AuthorDate -> "Prints author and year in the text — (Turing, 1950)."
    CiteFamily.Author -> "Prints the author's name only — (Turing)."
}

/** Renders [n] with superscript digits. */
private fun superscript(n: Int): String =
    n.toString().map { "⁰¹²³⁴⁵⁶⁷⁸⁹"[it - '0'] }.joinToString("")
