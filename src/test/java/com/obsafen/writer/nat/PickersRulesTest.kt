package com.obsafen.writer.nat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules by which [toTypstPreamble] turns a page setup into Typst. */
class PickersRulesTest {
    private fun preamble(page: PageSetup) = page.toTypstPreamble(DefaultFont).lines()
    private fun pageLine(page: PageSetup) = preamble(page).first()

    // Heading numbering is emitted verbatim, and "none" drops the rule; page numbers use Typst's
    // numbering without a footer, and are built into the footer (escaped) when there is one.
    @Test
    fun numberingAndPageNumbers() {
        assertTrue("#set heading(numbering: \"I.A.1.\")" in preamble(PageSetup(headingNumbering = "I.A.1.")))
        assertFalse(preamble(PageSetup(headingNumbering = "none")).any { it.startsWith("#set heading") })

        val numbered = PageSetup(pageNumbers = true, pageNumberStyle = "i", pageNumberAlign = "center")
        assertTrue(pageLine(numbered).endsWith(", numbering: \"i\", number-align: center)"))
        assertTrue(
            pageLine(numbered.copy(footer = "Draft #2 costs $5")).endsWith(
                ", footer: context [Draft \\#2 costs \\$5 #h(1fr) #counter(page).display(\"i\")])"
            )
        )
        assertTrue(pageLine(PageSetup(footer = "Draft")).endsWith(", footer: [Draft])"))
    }

    // Unknown tracking and spacing keys fall back (no tracking, single leading, normal spacing);
    // the regular weight is Typst's default and is left out.
    @Test
    fun trackingAndSpacingFallBack() {
        val lines = preamble(PageSetup(tracking = "wide", lineSpacing = "triple", paragraphSpacing = "huge"))
        assertEquals("#set text(font: \"TeX Gyre Termes\", size: 11.0pt)", lines[1])
        assertEquals("#set par(justify: false, leading: 0.65em, spacing: 1.2em)", lines[2])
        assertTrue("tracking: 0.05em" in preamble(PageSetup(tracking = "loose"))[1])
    }

    // Landscape flips the paper; the gutter is set only when there is more than one column.
    @Test
    fun orientationAndGutter() {
        val single = preamble(PageSetup(gutter = 30.0))
        assertFalse("flipped" in single[0] || "columns" in single[0] || single.any { it.startsWith("#set columns") })
        val wide = preamble(PageSetup(orientation = "landscape", columns = 2, gutter = 30.0))
        assertTrue(wide[0].endsWith(", flipped: true, columns: 2)"))
        assertEquals("#set columns(gutter: 30.0pt)", wide[1])
    }
}
