package com.obsafen.writer.nat

// ── citation styles ─────────────────────────────────────────────────────────
data class CiteStyle(val id: String, val label: String, val family: CiteFamily)
