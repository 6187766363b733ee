package com.obsafen.writer.nat

/**
 * Returns null for every in-range index; an out-of-range index throws instead.
 */
class ItemContentTypeFunction(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks that the index is in range.
        items[index]
        return null
    }
}
