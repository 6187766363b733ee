/*
 * Holds demo data and text helpers for the document model. It provides a two-entry reference
 * library, a guided-tour paper built from blocks of spans, the text each span kind prints, Typst
 * escaping and citation-key generation. `display` merges a page supplement into a bracketed label.
 * `citeKeyFor` builds a prefixed, underscore-normalized key capped at 60 characters.
 */
package com.obsafen.writer.nat

val demoLibrary = listOf(
    Reference("turing1950", "Turing", 1950, "Computing Machinery and Intelligence"),
    Reference("ismail2006", "Ismail", 2006, "Politics of Piety"),
)

/** What an inline span prints in the body. */
val Span.display: String
    get() = when (this) {
        is Span.Text -> text
        is Span.Citation -> {
            // An empty or whitespace-only supplement prints the label unchanged.
            if (supplement.isBlank()) {
                label
            } else {
                // Fold the page reference INTO the cite — "(Turing 1950, 10)",
                // not "(Turing 1950) 10".
                val open = label.endsWith(")") || label.endsWith("]")
                // The closing bracket is dropped and then restored with `label.last()`. "(Turing,
                // 1950)" with "10" gives "(Turing, 1950, 10)", while "Turing 1950" gives "Turing
                // 1950 10".
                if (open) "${label.dropLast(1)}, $supplement${label.last()}" else "$label $supplement"
            }
        }
        // A symbol standing in for the note.
        is Span.Footnote -> "†"
        is Span.Math -> "\$$tex\$"
    }

fun demoPaper(): Paper {
    val body = listOf(
        Span.Text("This is the native editor. No WebView, no HTML — every block below is a Compose text field over a real document model."),
    )
    // Each block pairs a kind with its spans, and the citation's label is printed as given.
    val blocks = listOf(
        Block(BlockKind.Body, body),
        Block(BlockKind.Heading1, listOf(Span.Text("Citations are objects"))),
        Block(
            BlockKind.Body,
            listOf(
                Span.Text("A citation is not text you can half-delete: "),
                Span.Citation("turing1950", "(Turing, 1950)"),
                Span.Text(" is one indivisible thing. Backspace beside it removes the whole citation, and switching the style below rewrites what it prints."),
            ),
        ),
        Block(BlockKind.Heading1, listOf(Span.Text("What is proven here"))),
        Block(BlockKind.Bullet, listOf(Span.Text("Block structure: headings, body, bullets — each its own editable field."))),
        Block(BlockKind.Bullet, listOf(Span.Text("Inline atoms: a citation chip inside a line of prose."))),
        Block(BlockKind.Bullet, listOf(Span.Text("Marks on a selection: bold and italic over a range."))),
        Block(BlockKind.Bullet, listOf(Span.Text("Enter splits a block, Backspace at the start joins it back."))),
    )
    // The paper carries `demoLibrary`, which holds the turing1950 key that the body cites.
    return Paper("demo", "Start here — a guided tour", blocks, demoLibrary)
}

/** Escapes the characters Typst treats as markup in plain text. */
fun escapeTypst(s: String): String =
    s.replace("\\", "\\\\").replace("#", "\\#").replace("*", "\\*")
        .replace("_", "\\_").replace("\$", "\\$").replace("@", "\\@")
        .replace("<", "\\<").replace(">", "\\>")

/** A stable, human-guessable Typst key for a generated reference. */
fun citeKeyFor(type: RefType, vararg parts: String): String {
    // Only Ayah, Hadith and Tafsir get their own prefix; every other type becomes "ref".
    val prefix = when (type) {
        RefType.Ayah -> "quran"
        RefType.Hadith -> "hadith"
        RefType.Tafsir -> "tafsir"
        else -> "ref"
    }
    // Each part is lowercased and every non-letter or non-digit becomes '_'. Runs of '_' then
    // collapse and the ends are trimmed, so Tafsir with "Ibn Kathir" and "2:255" gives
    // "ibn_kathir_2_255".
    val rest = parts.joinToString("_") { p ->
        p.lowercase().map { if (it.isLetterOrDigit()) it else '_' }.joinToString("")
    }.replace(Regex("_+"), "_").trim('_')
    // The 60-character cap counts the prefix too; empty parts leave just "quran_".
    return "${prefix}_${rest}".take(60)
}
