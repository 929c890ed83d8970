/*
 * Adapts a per-item key function to index-based lookup; an index outside items fails on the list
 * access.
 */
package com.dev.broadcaststudio.ui.screens

// Maps a lazy-list index to the key of the item at that index.
private class LibraryItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
