package com.obsafen.writer.nat

/** An argument in formal form: premises, conclusion and abstract. */
data class FormalForm(
    val premises: List<String>,
    val conclusion: String,
    val abstract: String,
)
