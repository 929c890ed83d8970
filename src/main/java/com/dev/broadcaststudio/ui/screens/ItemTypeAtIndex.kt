/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dev.broadcaststudio.ui.screens

class ItemTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
