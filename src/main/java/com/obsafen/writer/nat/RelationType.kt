/*
 * Three link kinds, each carrying its own lowercase label string.
 */
package com.obsafen.writer.nat

enum class RelationType(val label: String) { Supports("supports"), Contradicts("contradicts"), Analogous("analogous") }
