package com.obsafen.writer.nat

/**
 * The five reference types.
 */
enum class RefType {
    /**
     * Declaration order fixes each constant's ordinal and the order of entries.
     */
    Article,
    Book,
    Ayah,
    Hadith,
    Tafsir,
}
