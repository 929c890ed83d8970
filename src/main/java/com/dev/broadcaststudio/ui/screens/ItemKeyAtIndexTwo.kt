/*
 * Another index-to-key lookup: it reads items[index] and passes it to key.
 */
package com.dev.broadcaststudio.ui.screens

class ItemKeyAtIndexTwo (private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
