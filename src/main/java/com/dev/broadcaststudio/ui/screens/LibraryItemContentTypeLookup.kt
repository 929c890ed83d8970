/*
 * Gets the content type for an index by applying contentType to the item at that index.
 */
package com.dev.broadcaststudio.ui.screens

internal class LibraryItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
