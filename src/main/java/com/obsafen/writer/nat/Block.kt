/*
 * Holds one document block as Compose snapshot state, so changes to its kind, spans, table or
 * figure can be observed. The block also renders its table or figure payload as Typst markup.
 * TableData keeps cells in row-major order and is replaced whole through withCell.
 */
package com.obsafen.writer.nat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** A document block. spans alone for most kinds; table/figure payloads for the atoms. */
class Block(kind: BlockKind, spans: List<Span> = emptyList(), table: TableData? = null, figure: FigureData? = null) {
    var kind by mutableStateOf(kind)
    /**
     * The constructor's list is copied into a new snapshot list.
     */
    val spans: SnapshotStateList<Span> = mutableStateListOf<Span>().apply { addAll(spans) }
    var table by mutableStateOf(table)
    var figure by mutableStateOf(figure)

    fun plain(): String = spans.joinToString("") { it.display }
    fun summary(): String = when (kind) {
        // A blank caption on a 3×4 table gives "Table 3×4", and a missing table gives "Table 0×0".
        BlockKind.Table -> table?.caption?.takeIf { it.isNotBlank() } ?: "Table ${table?.rows ?: 0}×${table?.cols ?: 0}"
        BlockKind.Figure -> figure?.caption?.takeIf { it.isNotBlank() } ?: "Figure"
        BlockKind.PageBreak -> "Page break"
        BlockKind.Toc -> "Table of contents"
        else -> plain()
    }

    fun figureTypst(): String = figure?.let { f ->
        val img = "image(\"${f.file}\", width: ${f.widthPercent}%)"
        // widthPercent 50 renders as width: 50%, and only the caption goes through escapeTypst.
        if (f.caption.isBlank()) "#figure($img)" else "#figure($img, caption: [${escapeTypst(f.caption)}])"
    }.orEmpty()

    fun tableTypst(): String {
        val t = table ?: return ""
        // Each row is one line of cells joined by ", ", with a trailing comma. A header row a,b
        // gives "  [*a*],   [*b*],".
        val cells = (0 until t.rows).joinToString("\n") { r ->
            (0 until t.cols).joinToString(", ") { c ->
                val txt = escapeTypst(t.cell(r, c))
                if (t.headerRow && r == 0) "  [*$txt*]" else "  [$txt]"
            } + ","
        }
        val body = "table(\n  columns: ${t.cols},\n$cells\n)"
        // A caption wraps the table in a figure, so the leading # moves onto the figure.
        return if (t.caption.isBlank()) "#$body" else "#figure($body, caption: [${escapeTypst(t.caption)}])"
    }
}

/** A table's payload: [cells] in row-major order, [rows] × [cols] of them. */
data class TableData(
    val rows: Int = 2,
    val cols: Int = 2,
    val cells: List<String> = List(rows * cols) { "" },
    val headerRow: Boolean = true,
    val caption: String = "",
) {
    /** A stored list may be shorter than rows × cols: a missing cell reads as empty. */
    fun cell(r: Int, c: Int): String = cells.getOrElse(r * cols + c) { "" }

    // Rebuilds the full rows × cols list, padding missing cells with "" and dropping any extras.
    fun withCell(r: Int, c: Int, value: String): TableData =
        copy(cells = List(rows * cols) { i -> if (i == r * cols + c) value else cells.getOrElse(i) { "" } })
}
