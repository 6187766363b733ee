package com.obsafen.writer.nat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// one rendered page plus, for all but the last one, a divider label under it
// naming the next page and the page count, e.g. "2 / 5".
@Composable
internal fun PagePreviewItem(doc: Rendered, index: Int, widthPx: Int) {
    PageImage(doc.file, index, widthPx)
    // index is zero-based, so the label under index 0 of a 5-page doc reads "2 / 5"; the last page
    // gets none.
    if (index < doc.pages - 1)
        Text(
            "${index + 2} / ${doc.pages}",
            color = Theme.muted,
            fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            textAlign = TextAlign.Center,
        )
}
