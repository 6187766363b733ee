/*
 * Pairs a heading name with the citation styles listed under it.
 */
package com.obsafen.writer.nat

data class StyleGroup(
    val name: String,
    val styles: List<CiteStyle>,
)
