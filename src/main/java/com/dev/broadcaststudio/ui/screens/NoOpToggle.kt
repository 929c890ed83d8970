/*
 * Boolean callback that ignores its value and changes no setting.
 */
package com.dev.broadcaststudio.ui.screens

private object NoOpToggle : Function1<Boolean, Unit> { override fun invoke(@Suppress("UNUSED_PARAMETER") value: Boolean) {} }
