package com.obsafen.writer.nat

/** A fatwa: [question] is the question asked, [ruling] the answer, and
 *  [issuer]/[number]/[date] its provenance. [evidence] lists the supporting
 *  evidence and [showEvidence] whether it is shown. */
data class Fatwa(
    val question: String,
    val ruling: String,
    val issuer: String,
    val number: String = "",
    val date: String = "",
    val evidence: List<String> = emptyList(),
    val showEvidence: Boolean = true,
)
