/*
 * A note that pairs a label and detail with an ArgValidity level.
 */
package com.obsafen.writer.nat

data class StructuralNote(
    val level: ArgValidity,
    val label: String,
    val detail: String,
)
