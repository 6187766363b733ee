package com.obsafen.writer.nat

/** An argument form: premises, conclusion, schematic variables, validity. */
data class Pattern(
    val id: String,
    val name: String,
    val kind: ArgKind,
    val vars: List<String>,
    val premises: List<String>,
    val conclusion: String,
    val validity: ArgValidity,
    val note: String,
)
