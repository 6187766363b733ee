package com.obsafen.writer.nat

// Content type for each item: always null
class ItemsIndexedPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read has no use except its bounds check: an out-of-range index throws.
        items[index]
        return null
    }
}
