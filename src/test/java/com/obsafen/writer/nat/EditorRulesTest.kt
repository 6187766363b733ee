package com.obsafen.writer.nat

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the editor's jobs rest on: cutting spans, tables, the edit actions and the undo history. */
class EditorRulesTest {
    private fun paper(vararg blocks: Block) = Paper("p", "P", blocks.toList())

    // splitAt counts display characters, cuts a text run with its marks and never cuts an atom.
    @Test
    fun splitAtCutsTextNeverAtoms() {
        val bold = Span.Text("ab", Marks(bold = true))
        val cite = Span.Citation("k", "(K)")
        val spans = listOf(bold, cite, Span.Text("cd"))
        assertEquals(listOf(bold.copy("a")) to listOf(bold.copy("b"), cite, Span.Text("cd")), spans.splitAt(1))
        assertEquals(listOf(bold, cite) to listOf(Span.Text("cd")), spans.splitAt(3))
        assertEquals(emptyList<Span>() to spans, spans.splitAt(0))
        assertEquals(spans to emptyList<Span>(), spans.splitAt(7))
    }

    // A stored table may hold fewer cells than rows × cols: they read empty, and an edit fills the list out.
    @Test
    fun tableCellsTolerateShortList() {
        val t = TableData(2, 2, listOf("a"))
        assertEquals("" to "a", t.cell(1, 1) to t.cell(0, 0))
        assertEquals(listOf("a", "", "x", ""), t.withCell(1, 0, "x").cells)
    }

    // Split keeps list-like kinds and makes others body text; join and remove move the focus up.
    @Test
    fun editActions() {
        val p = paper(Block(BlockKind.Bullet, listOf(Span.Text("one two"))), Block(BlockKind.Heading1, listOf(Span.Text("Title"))))
        val history = EditHistory(p)
        val focused = mutableStateOf(1)
        SplitBlockAtOffset(history, p.blocks[0], p, 0)(3)
        SplitBlockAtOffset(history, p.blocks[2], p, 2)(2)
        assertEquals(listOf("one", " two", "Ti", "tle"), p.blocks.map { it.plain() })
        assertEquals(listOf(BlockKind.Bullet, BlockKind.Bullet, BlockKind.Heading1, BlockKind.Body), p.blocks.map { it.kind })
        MergeWithPrevious(0, history, p, p.blocks[0], focused)()
        assertEquals(2 to 1, history.undoStack.size to focused.value)
        MergeWithPrevious(3, history, p, p.blocks[3], focused)()
        assertEquals(listOf("one", " two", "Title") to 2, p.blocks.map { it.plain() } to focused.value)
        val single = paper(Block(BlockKind.Heading1))
        RemoveBlockAndFocus(EditHistory(single), single, 0, focused)()
        assertEquals(listOf(BlockKind.Body) to 0, single.blocks.map { it.kind } to focused.value)
    }

    // Typing into one block coalesces; another block, a pause or an action starts a new step; the stacks cap at 50.
    @Test
    fun historyCoalescesAndCaps() {
        val a = Block(BlockKind.Body)
        val b = Block(BlockKind.Body)
        val history = EditHistory(paper(a, b))
        history.recordEdit(a); history.recordEdit(a)
        history.recordEdit(b)
        history.recordAction()
        history.recordEdit(b)
        Thread.sleep(850)
        history.recordEdit(b)
        assertEquals(5, history.undoStack.size)
        history.undo(); history.undo()
        assertEquals(3 to 2, history.undoStack.size to history.redoStack.size)
        history.redo()
        history.recordEdit(a)
        assertEquals(5 to 0, history.undoStack.size to history.redoStack.size)
        repeat(60) { history.recordAction() }
        assertEquals(50, history.undoStack.size)
    }

    // Undo and redo bring back the blocks as they were, tables and figures included.
    @Test
    fun undoRestoresTablesAndFigures() {
        val table = Block(BlockKind.Table, table = TableData(cells = listOf("a", "b", "c", "d")))
        val p = paper(table, Block(BlockKind.Figure, figure = FigureData("f.png", "Plot")))
        val history = EditHistory(p)
        history.recordAction()
        table.table = table.table!!.withCell(0, 0, "z")
        p.blocks.removeAt(1)
        history.undo()
        assertEquals(listOf("a", "b", "c", "d") to FigureData("f.png", "Plot"), p.blocks[0].table?.cells to p.blocks[1].figure)
        history.redo()
        assertEquals("z" to 1, p.blocks[0].table?.cell(0, 0) to p.blocks.size)
    }
}
