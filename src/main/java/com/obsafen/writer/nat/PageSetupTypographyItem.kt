/*
 * Builds the typography section of a page setup list: a number row for body size and chip rows for
 * five text settings, each handing a changed copy of paper.page to setPageSetup.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// PageSetupTypographyItem renders the Typography group — body size
// (points) plus weight / tracking / line + paragraph spacing / heading
// numbering.
class PageSetupTypographyItem(private val page: PageSetup, private val paper: Paper) {
    @Composable
    fun LazyItemScope.Content() {
        NumberRow("Body size", page.fontSize, 0.5, 6.0, 24.0, "pt") { setPageSetup(paper, paper.page.copy(fontSize = it)) }
        // Each chip row gets a shared list, such as FontWeights, plus the current value from page;
        // the callback's value replaces just that one field in the copy.
        ChipRow("Weight", FontWeights, page.fontWeight) { setPageSetup(paper, paper.page.copy(fontWeight = it)) }
        ChipRow("Letter spacing", Trackings, page.tracking) { setPageSetup(paper, paper.page.copy(tracking = it)) }
        ChipRow("Line spacing", LineSpacings, page.lineSpacing) { setPageSetup(paper, paper.page.copy(lineSpacing = it)) }
        ChipRow("Paragraph spacing", ParagraphSpacings, page.paragraphSpacing) { setPageSetup(paper, paper.page.copy(paragraphSpacing = it)) }
        ChipRow("Heading numbering", HeadingNumberings, page.headingNumbering) { setPageSetup(paper, paper.page.copy(headingNumbering = it)) }
    }
}
