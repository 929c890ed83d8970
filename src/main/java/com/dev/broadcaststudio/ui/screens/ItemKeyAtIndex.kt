/*
 * Turns an item-to-key function into an index-to-key lookup over a fixed list.
 */
package com.dev.broadcaststudio.ui.screens

class ItemKeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
