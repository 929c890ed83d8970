/*
 * Pairs a tab label with an icon id, visible only within this file.
 */
package com.dev.broadcaststudio.ui

private data class Tab(val label: String, val icon: Int)
