package com.obsafen.writer.nat

// ── library data model ──────────────────────────────────────────────────────
data class Collection(val id: String, val name: String, val short: String, val last: Int, val sahihayn: Boolean)
