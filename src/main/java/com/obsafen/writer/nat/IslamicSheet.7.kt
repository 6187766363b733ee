package com.obsafen.writer.nat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readEditions(editions: MutableState<List<Tafsir.Edition>>): List<Tafsir.Edition> = editions.value

private fun writeEditions(editions: MutableState<List<Tafsir.Edition>>, list: List<Tafsir.Edition>) {
    editions.value = list
}

private fun readEdition(edition: MutableState<Tafsir.Edition?>): Tafsir.Edition? = edition.value

private fun writeEdition(edition: MutableState<Tafsir.Edition?>, value: Tafsir.Edition?) {
    edition.value = value
}

private fun readPicking(picking: MutableState<Boolean>): Boolean = picking.value

private fun writePicking(picking: MutableState<Boolean>, value: Boolean) {
    picking.value = value
}

private fun readSurah(surah: MutableState<String>): String = surah.value

private fun writeSurah(surah: MutableState<String>, s: String) {
    surah.value = s
}

private fun readAyah(ayah: MutableState<String>): String = ayah.value

private fun writeAyah(ayah: MutableState<String>, s: String) {
    ayah.value = s
}

private fun readCommentary(commentary: MutableState<Tafsir.Commentary?>): Tafsir.Commentary? = commentary.value

private fun writeCommentary(commentary: MutableState<Tafsir.Commentary?>, value: Tafsir.Commentary?) {
    commentary.value = value
}

private fun readStatus(status: MutableState<String?>): String? = status.value

private fun writeStatus(status: MutableState<String?>, s: String?) {
    status.value = s
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun launchTafsirFetch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    commentary: MutableState<Tafsir.Commentary?>,
    edition: MutableState<Tafsir.Edition?>,
    surah: MutableState<String>,
    ayah: MutableState<String>
) {
    // Clears the previous result and error and sets busy before the coroutine starts, so the sheet
    // never shows an old commentary while a new fetch is pending.
    writeBusy(busy, true); writeStatus(status, null); writeCommentary(commentary, null)
    scope.launch {
        tafsirFetch(edition, surah, ayah, commentary, status, busy)
    }
}

private fun insertTafsirCitation(
    onBeforeInsert: () -> Unit,
    paper: Paper,
    found: Tafsir.Commentary,
    afterIndex: Int,
    onDismiss: () -> Unit
) {
    // Runs before the paper is changed in any way.
    onBeforeInsert()
    // The citation is registered even when the text yields no paragraphs, and the year is always
    // 0.
    val cite = citeSource(
        paper, Reference(
            key = citeKeyFor(RefType.Tafsir, found.edition.name, "${found.surah}", "${found.ayah}"),
            author = found.edition.name,
            year = 0,
            title = "${found.edition.name} on Qur'an ${found.surah}:${found.ayah}",
            type = RefType.Tafsir,
            page = "${found.surah}:${found.ayah}",
        )
    )
    // One citation span on the first paragraph; the rest follow as
    // plain body blocks.
    val paras = found.text.split("\n\n").filter { !it.isBlank() }
    // For "A\n\n  \n\nB", the blank middle part is dropped, giving two blocks: "A " plus the
    // citation, then "B".
    val blocks = paras.mapIndexed { i, p ->
        if (i == 0) {
            // When the text is truncated, " [excerpt] " sits between the first paragraph and its
            // citation.
            Block(
                BlockKind.Body,
                listOf(
                    Span.Text(p.trim() + if (found.truncated) " [excerpt] " else " "),
                    cite,
                ),
            )
        } else {
            Block(BlockKind.Body, listOf(Span.Text(p.trim())))
        }
    }
    // Blocks go in after afterIndex, keeping paragraph order.
    insertBlocks(paper, afterIndex, blocks)
    // Dismisses only after the insertion has finished.
    onDismiss()
}
