package com.obsafen.writer.nat

/**
 * Page geometry, type, and spacing choices for a compiled document.
 */
data class PageSetup(
    val paperSize: String = "a4",
    val marginTop: Double = 2.5,
    val marginRight: Double = 2.5,
    val marginBottom: Double = 2.5,
    val marginLeft: Double = 2.5,
    val fontSize: Double = 11.0,
    val fontWeight: String = "regular",
    val tracking: String = "none",
    val lineSpacing: String = "single",
    val paragraphSpacing: String = "normal",
    val justify: Boolean = false,
    val columns: Int = 1,
    val headingNumbering: String = "1.",
    val header: String = "",
    val footer: String = "",
    val pageNumbers: Boolean = false,
    val pageNumberStyle: String = "1",
    val pageNumberAlign: String = "right",
    // Whether the document's own title renders on the compiled page.
    val showTitle: Boolean = true,
)
