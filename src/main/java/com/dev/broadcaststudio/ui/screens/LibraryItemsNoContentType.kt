/*
 * Returns null for every item, so all items share the same empty content type.
 */
package com.dev.broadcaststudio.ui.screens

internal object LibraryItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
