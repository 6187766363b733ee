package com.obsafen.writer.nat

/** Argument kind: [Standard] or the Islamic evidentiary [Islamic] layer. */
enum class ArgKind(val label: String) {
    /**
     * Label is the display text, kept apart from the constant name.
     */
    Standard("Standard"),
    Islamic("Islamic evidentiary"),
}
