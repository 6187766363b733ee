package com.obsafen.writer.nat

/**
 * Page geometry, type, and spacing choices for a compiled document.
 */
data class PageSetup(
    val paperSize: String = "a4",
    val marginTop: Double = 2.5,
    val marginRight: Double = 2.5,
    val marginBottom: Double = 2.5,
    val marginLeft: Double = 2.5,
    val fontSize: Double = 11.0,
    val fontWeight: String = "regular",
    val tracking: String = "none",
    val lineSpacing: String = "single",
    val paragraphSpacing: String = "normal",
    val justify: Boolean = false,
    val columns: Int = 1,
    val headingNumbering: String = "1.",
    val header: String = "",
    val footer: String = "",
    val pageNumbers: Boolean = false,
    val pageNumberStyle: String = "1",
    val pageNumberAlign: String = "right",
    // Whether the document's own title renders on the compiled page.
    val showTitle: Boolean = true,
    // "landscape" turns the paper on its side.
    val orientation: String = "portrait",
    // Space between columns, in points; used only with more than one column.
    val gutter: Double = 18.0,
)

/** One choice of a preset list: [id] is what PageSetup stores, [label] what the chip shows. */
data class Option(val id: String, val label: String)

/** Writes [page] to [paper] (no undo entry: the edit history keeps blocks only). */
fun setPageSetup(paper: Paper, page: PageSetup) {
    paper.page = page
}

val PaperSizeGroups: List<Pair<String, List<Option>>> = listOf(
    "ISO A" to listOf(
        Option("a3", "A3"), Option("a4", "A4"), Option("a5", "A5"),
        Option("a0", "A0"), Option("a1", "A1"), Option("a2", "A2"),
        Option("a6", "A6"), Option("a7", "A7"),
    ),
    "ISO B / C" to listOf(
        Option("iso-b5", "B5"), Option("iso-b4", "B4"), Option("iso-b3", "B3"),
        Option("iso-c4", "C4 (A4 envelope)"), Option("iso-c5", "C5 (A5 envelope)"),
        Option("iso-c6", "C6 (A6 envelope)"),
    ),
    "US" to listOf(
        Option("us-letter", "US Letter"), Option("us-legal", "US Legal"),
        Option("us-tabloid", "US Tabloid"), Option("us-executive", "US Executive"),
        Option("us-statement", "US Statement"), Option("us-gov-letter", "US Government Letter"),
        Option("us-gov-legal", "US Government Legal"), Option("us-business-card", "US Business Card"),
    ),
    "Presentation" to listOf(
        Option("presentation-16-9", "Presentation (16:9)"),
        Option("presentation-4-3", "Presentation (4:3)"),
    ),
    "Cards & other" to listOf(
        Option("din-d4", "DIN D4 envelope"), Option("din-d5", "DIN D5 envelope"),
        Option("jis-b5", "JIS B5"),
        Option("jp-business-card", "Japanese Business Card"),
        Option("cn-business-card", "Chinese Business Card"),
        Option("eu-business-card", "European Business Card"),
    ),
)
/**
 * Flat list in group order, for lookups that ignore grouping.
 */
val PaperSizes: List<Option> = PaperSizeGroups.flatMap { it.second }

val Orientations = listOf(Option("portrait","Portrait"), Option("landscape","Landscape"))

val FontWeights = listOf(Option("regular","Regular"), Option("medium","Medium"),
    Option("semibold","Semibold"), Option("bold","Bold"))
val Trackings = listOf(Option("none","Normal"), Option("slight","Slight"), Option("loose","Loose"))
/**
 * Extra letter spacing in em. An unknown key falls back to 0.0, and then no tracking argument is
 * emitted.
 */
private val TrackingEm = mapOf("none" to 0.0, "slight" to 0.02, "loose" to 0.05)

val LineSpacings = listOf(Option("single","Single"), Option("1.5","1.5"), Option("double","Double"))
// Leading (in em) added between lines.
private val LineSpacingEm = mapOf("single" to 0.65, "1.5" to 1.00, "double" to 1.40)

val ParagraphSpacings = listOf(Option("tight","Tight"), Option("normal","Normal"), Option("loose","Loose"))
// Gap between paragraphs (in em).
private val ParSpacingEm = mapOf("tight" to 0.65, "normal" to 1.20, "loose" to 1.80)

/**
 * Ids are Typst numbering patterns emitted verbatim. Only none suppresses the heading rule.
 */
val HeadingNumberings = listOf(
    Option("1.", "1, 2, 3 …"), Option("1.1", "1.1, 1.2 …"),
    Option("I.A.1.", "I, A, 1 (legal)"), Option("none", "None"))
val PageNumberStyles = listOf(
    Option("1","1, 2, 3"), Option("I","I, II, III"), Option("i","i, ii, iii"),
    Option("a","a, b, c"), Option("A","A, B, C"))
val PageNumberAligns = listOf(
    Option("left","Left"), Option("center","Center"), Option("right","Right"))

// Whole numbers are shown without a trailing ".0".
fun Double.pretty(): String =
    if (this % 1.0 == 0.0) toInt().toString() else toString()

// Look up a preset's display label by id, falling back to the id itself.
fun labelOf(options: List<Option>, id: String): String =
    options.firstOrNull { it.id == id }?.label ?: id

// Escape Typst markup characters so a header/footer string is emitted literally.
private fun escapeContent(s: String): String =
    s.replace(Regex("([\\\\#\\[\\]*_`<>@$])"), "\\\\$1")

// Emit the Typst directives that realise this setup: page geometry/header/footer,
// text style, paragraph spacing, and heading numbering — applied to the whole doc.
fun PageSetup.toTypstPreamble(font: FontFamily): String = buildString {
    // Margins are in centimetres; for example, marginTop 2.5 gives top: 2.5cm.
    val margin = "(top: ${marginTop}cm, right: ${marginRight}cm, " +
            "bottom: ${marginBottom}cm, left: ${marginLeft}cm)"
    val page = mutableListOf("paper: \"$paperSize\"", "margin: $margin")
    if (orientation == "landscape") page += "flipped: true"
    if (columns > 1) page += "columns: $columns"
    if (header.isNotBlank()) page += "header: [${escapeContent(header)}]"
    // With both a footer and page numbers, the footer is built by hand: text on the left, the
    // number pushed right by #h(1fr), so pageNumberAlign is not used here. The context keyword is
    // required because counter(page).display reads the current location.
    if (pageNumbers && footer.isNotBlank()) {
        page += "footer: context [${escapeContent(footer)} #h(1fr) " +
                "#counter(page).display(\"$pageNumberStyle\")]"
    } else if (pageNumbers) {
        // With no footer text, Typst places its own page number using numbering and number-align.
        page += "numbering: \"$pageNumberStyle\""
        page += "number-align: $pageNumberAlign"
    } else if (footer.isNotBlank()) {
        page += "footer: [${escapeContent(footer)}]"
    }
    appendLine("#set page(${page.joinToString(", ")})")
    // Page columns take their gutter from the columns rule.
    if (columns > 1) appendLine("#set columns(gutter: ${gutter}pt)")

    val text = mutableListOf("font: \"${font.name}\"", "size: ${fontSize}pt")
    // Regular is Typst's default weight, so it is left out.
    if (fontWeight != "regular") text += "weight: \"$fontWeight\""
    val track = TrackingEm[tracking] ?: 0.0
    if (track != 0.0) text += "tracking: ${track}em"
    appendLine("#set text(${text.joinToString(", ")})")

    // Unknown keys fall back to the single and normal values.
    val lead = LineSpacingEm[lineSpacing] ?: 0.65
    val gap = ParSpacingEm[paragraphSpacing] ?: 1.2
    appendLine("#set par(justify: $justify, leading: ${lead}em, spacing: ${gap}em)")

    if (headingNumbering != "none") {
        appendLine("#set heading(numbering: \"$headingNumbering\")")
    }
}
