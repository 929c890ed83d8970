/*
 * Boolean callback that ignores its value and changes no setting.
 */
package com.dev.broadcaststudio.ui.screens

import kotlin.jvm.functions.Function1

private object NoOpToggle : Function1<Boolean, Unit> { override fun invoke(@Suppress("UNUSED_PARAMETER") value: Boolean) {} }
