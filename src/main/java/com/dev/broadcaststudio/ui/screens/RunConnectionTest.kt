/*
 * Runs a connection test for a server config away from the calling thread, then writes its result
 * into three Compose states.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.stream.ConnectionTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runConnectionTest(
    cfg: ServerConfig,
    testOkState: androidx.compose.runtime.MutableState<Boolean?>,
    testMessageState: androidx.compose.runtime.MutableState<String>,
    testingState: androidx.compose.runtime.MutableState<Boolean>
) {
    // The test runs on the IO dispatcher, and the function suspends until the test returns before
    // any state is written.
    val result = withContext(Dispatchers.IO) { ConnectionTester.test(cfg) }
    testOkState.value = result.ok
    testMessageState.value = result.message
    // The busy flag is cleared last, after the outcome and message are already set.
    testingState.value = false
}
