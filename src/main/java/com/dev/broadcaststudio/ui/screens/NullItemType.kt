/*
 * One shared instance returns null, whatever item it is given.
 */
package com.dev.broadcaststudio.ui.screens

// Gives every item no content type
object NullItemType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
