/*
 * Builds the margins section of a page setup list: a bold heading, then one number row per side,
 * each showing a value from page and writing changes back through setPageSetup with paper.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// PageSetupMarginsItem renders the Margins group — Top / Right / Bottom
// / Left in cm.
class PageSetupMarginsItem(private val page: PageSetup, private val paper: Paper) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Margins (cm)", modifier = Modifier.padding(start = 16.dp, top = 10.dp),
            color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
        // Every side passes the same 0.5, 0.0 and 10.0 arguments. The callback copies paper.page
        // rather than page, so only marginTop is replaced and every other field stays as paper
        // holds it.
        NumberRow("Top", page.marginTop, 0.5, 0.0, 10.0, "cm") { setPageSetup(paper, paper.page.copy(marginTop = it)) }
        NumberRow("Right", page.marginRight, 0.5, 0.0, 10.0, "cm") { setPageSetup(paper, paper.page.copy(marginRight = it)) }
        NumberRow("Bottom", page.marginBottom, 0.5, 0.0, 10.0, "cm") { setPageSetup(paper, paper.page.copy(marginBottom = it)) }
        NumberRow("Left", page.marginLeft, 0.5, 0.0, 10.0, "cm") { setPageSetup(paper, paper.page.copy(marginLeft = it)) }
    }
}
