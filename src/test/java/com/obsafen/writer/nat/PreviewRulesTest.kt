package com.obsafen.writer.nat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the preview and the exports rest on: Typst, BibTeX and Markdown from the paper, heal, pages. */
@RunWith(RobolectricTestRunner::class)
class PreviewRulesTest {
    private val refs = listOf(
        Reference("ann2001", "Ann", 2001, "First", "Journal"),
        Reference("bo0", "Bo", 0, "Second", type = RefType.Book, locator = "ch. 2"),
    )
    private fun text(s: String, bold: Boolean = false, italic: Boolean = false) = Span.Text(s, Marks(bold, italic))

    // toTypst: title, heading levels, marks, escaping, citations with and without a page, Arabic runs,
    // code left raw, tables; the bibliography only when there are references.
    @Test
    fun toTypstMapsThePaper() {
        val blocks = listOf(
            Block(BlockKind.Heading2, listOf(text("Part"))),
            Block(BlockKind.Body, listOf(text("b", bold = true), text(" "), text("bi", bold = true, italic = true), text(" "), text("i", italic = true))),
            Block(BlockKind.Body, listOf(text("#1 @x "), Span.Citation("ann2001", "(Ann, 2001)"), Span.Citation("bo0", "(Bo)", "p. 4"))),
            Block(BlockKind.Quote, listOf(text("قال"))),
            Block(BlockKind.Code, listOf(text("a*b #c"))),
            Block(BlockKind.Table, table = TableData(2, 2, listOf("h", "#", "a", "b"), caption = "T")),
        )
        val typst = Paper("t", "On *x*", blocks, refs).toTypst()
        listOf(
            "[#text(1.5em, weight: \"bold\")[On \\*x\\*]]", "\n== Part\n", "\n*b* *_bi_* _i_\n", "\n\\#1 \\@x @ann2001@bo0[p. 4]\n",
            "#quote(block: true)[#text(font: \"Amiri Quran\", lang: \"ar\", dir: rtl)[قال]]", "```\na*b #c\n```",
            "#figure(table(\n  columns: 2,\n  [*h*],   [*\\#*],\n  [a],   [b],\n), caption: [T])", "#bibliography(\"refs.bib\"",
        ).forEach { assertTrue(it, typst.contains(it)) }
        assertFalse(Paper("u", "U", blocks).toTypst().contains("#bibliography"))
    }

    // toBibTeX: the entry type per reference type; empty fields and a zero year left out.
    @Test
    fun toBibTeXWritesEachReference() {
        val ayah = Reference("quran_2_255", "Qur'an", 0, "Al-Baqarah 2:255", type = RefType.Ayah, locator = "2:255")
        assertEquals(
            "@article{ann2001,\n  author = {Ann},\n  title = {First},\n  journal = {Journal},\n  year = {2001},\n}\n\n" +
                "@book{bo0,\n  author = {Bo},\n  title = {Second},\n  howpublished = {ch. 2},\n}\n\n" +
                "@misc{quran_2_255,\n  author = {Qur'an},\n  title = {Al-Baqarah 2:255},\n  howpublished = {2:255},\n}",
            Paper("b", "B", emptyList(), refs + ayah).toBibTeX(),
        )
    }

    // markdown: each block kind as Markdown, marks, escaping, citations kept as [@key] / [@key, page] for heal.
    @Test
    fun markdownMapsEveryBlock() {
        val blocks = listOf(
            Block(BlockKind.Heading1, listOf(text("H"))),
            Block(BlockKind.Heading2, listOf(text("S"))),
            Block(BlockKind.Body, listOf(text("a_b "), text("B", bold = true), text(" "), text("I", italic = true), text(" "),
                text("X", true, true), text(" "), Span.Citation("ann2001", "(Ann, 2001)"), Span.Citation("bo0", "(Bo)", "p. 4"), Span.Footnote("n*"), Span.Math("x^2"))),
            Block(BlockKind.Bullet, listOf(text("u"))), Block(BlockKind.Ordered, listOf(text("o"))), Block(BlockKind.Callout, listOf(text("c"))),
            Block(BlockKind.Code, listOf(text("x*y"))), Block(BlockKind.MathBlock, listOf(text("e=mc^2"))),
            Block(BlockKind.Figure, figure = FigureData("f.png", "Cap", 50)),
            Block(BlockKind.Table, table = TableData(2, 2, listOf("h1", "h2", "a", "b|"), caption = "T")),
            Block(BlockKind.Table, table = TableData(1, 2, listOf("x", "y"), headerRow = false)),
            Block(BlockKind.PageBreak), Block(BlockKind.Toc),
        )
        assertEquals(
            "# A \\[draft\\]\n\n# H\n\n## S\n\n" +
                "a\\_b **B** *I* ***X*** [@ann2001][@bo0, p. 4]^[n\\*]\$x^2\$\n\n- u\n\n1. o\n\n> c\n\n```\nx*y\n```\n\n\$\$ e=mc^2 \$\$\n\n" +
                "![Cap](f.png){width=50%}\n\n| h1 | h2 |\n| --- | --- |\n| a | b\\| |\n\nTable: T\n\n" +
                "|  |  |\n| --- | --- |\n| x | y |\n\n---\n\n[TOC]\n\n",
            Paper("m", "A [draft]", blocks, refs).markdown,
        )
    }

    // heal: known keys become the style's marker with the page folded in, unknown keys stay; the works
    // cited follow, numbered only under numbered styles; nothing known cited, nothing added.
    @Test
    fun healResolvesCitationsUnderTheStyle() {
        val md = "See [@bo0, p. 4], [@zz] and [@ann2001].\n"
        assertEquals(
            "See (Bo, p. 4), [@zz] and (Ann, 2001).\n\n## References\n\n- Ann (2001). *First*. Journal.\n- Bo. *Second*. ch. 2.\n",
            HybridEngine.heal(md, refs, styleById("apa")),
        )
        assertEquals(
            "See [2, p. 4], [@zz] and [1].\n\n## References\n\n- [1] Ann (2001). *First*. Journal.\n- [2] Bo. *Second*. ch. 2.\n",
            HybridEngine.heal(md, refs, styleById("ieee")),
        )
        assertEquals("[@zz]\n", HybridEngine.heal("[@zz]\n", refs, styleById("apa")))
    }

    // pageReferenced: per cited reference, the distinct pages it is cited at, or "no page given";
    // an uncited reference is left out.
    @Test
    fun pageReferencedListsPagesPerReference() {
        val cites = listOf("p. 3", "p. 3", "p. 9", "").map { Span.Citation("ann2001", "(Ann, 2001)", it) } +
            Span.Citation("bo0", "(Bo)") + Span.Citation("zz", "zz", "p. 1")
        val paper = Paper("r", "R", listOf(Block(BlockKind.Body, cites)), refs + Reference("cy0", "Cy", 0, "Third"))
        assertEquals(
            "Body\n\n## Pages cited\n\n- (Ann, 2001) *First*: p. 3; p. 9\n- (Bo) *Second*: no page given\n",
            pageReferenced("Body\n", paper),
        )
    }
}
