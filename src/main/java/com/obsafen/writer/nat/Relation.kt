/*
 * Pairs a target id with the kind of link made to it.
 */
package com.obsafen.writer.nat

data class Relation(val targetId: String, val type: RelationType)
