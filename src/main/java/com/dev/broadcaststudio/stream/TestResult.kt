/*
 * Pairs a success flag with a readable message about the outcome.
 */
package com.dev.broadcaststudio.stream

data class TestResult(val ok: Boolean, val message: String)
