/*
 * Builds a key for an index by passing the index and the item at that position to the given key
 * function.
 */
package com.obsafen.writer.nat

class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
