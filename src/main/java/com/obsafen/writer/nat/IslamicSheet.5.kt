package com.obsafen.writer.nat

import kotlinx.coroutines.launch

private fun startHadithSearch(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String?>,
    report: androidx.compose.runtime.MutableState<Hadith.Report?>,
    collection: androidx.compose.runtime.MutableState<Collection>,
    number: androidx.compose.runtime.MutableState<String>,
) {
    // State is reset synchronously, before the coroutine starts, so the busy flag is already set
    // and no stale report or message shows while the search runs.
    busy.value = true
    status.value = null
    report.value = null
    scope.launch {
        runHadithSearch(collection, number, report, status, busy)
    }
}

private fun insertHadithCitation(
    onBeforeInsert: () -> Unit,
    paper: Paper,
    found: Hadith.Report,
    afterIndex: Int,
    onDismiss: () -> Unit,
) {
    // Called before citeSource registers the reference, so it runs ahead of every change this
    // function makes to the paper.
    onBeforeInsert()
    val cit = citeSource(
        paper,
        Reference(
            citekey = citeKeyFor(RefType.Hadith, found.collection.id, found.number.toString()),
            shortName = found.collection.short,
            year = 0,
            title = "${found.collection.name}, report ${found.number}",
            type = RefType.Hadith,
            pageOrVerse = found.number.toString(),
        ),
    )
    // Blocks to insert:
    //   • The Arabic matn (if present) in its own italic Body block
    //   • A Body block with the English matn, a space and the citation chip
    //   • Optional Body block with a footnote for the grading
    val blocks = buildList {
        // Blank Arabic text adds no block, so the list holds one to three blocks, always including
        // the English one.
        if (found.arabic.isNotBlank()) {
            add(
                Block(
                    type = BlockKind.Body,
                    spans = listOf(Span.Text(found.arabic, Marks(italic = true))),
                ),
            )
        }
        add(
            Block(
                type = BlockKind.Body,
                spans = listOf(
                    Span.Text("${found.english} "),
                    cit,
                ),
            ),
        )
        if (found.grades.isNotEmpty()) {
            add(
                Block(
                    type = BlockKind.Body,
                    spans = listOf(Span.Footnote("Grading — ${Hadith.gradeSummary(found)}")),
                ),
            )
        }
    }
    insertBlocks(paper, afterIndex, blocks)
    // Dismissed only after insertBlocks returns.
    onDismiss()
}
