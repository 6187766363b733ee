/*
 * Three argument-card states, each with a display label; a new ArgumentCard defaults to Draft.
 */
package com.obsafen.writer.nat

enum class ArgStatus(val label: String) {
    Draft("Draft"),
    EvidenceBacked("Evidence-backed"),
    Contested("Contested"),
}
