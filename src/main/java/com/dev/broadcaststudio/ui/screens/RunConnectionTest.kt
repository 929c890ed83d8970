/*
 * Runs a connection test for a server config away from the calling thread, then hands its result
 * to three callbacks that write the caller's Compose states.
 */
package com.dev.broadcaststudio.ui.screens

import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.stream.ConnectionTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runConnectionTest(
    cfg: ServerConfig,
    setTestOk: (Boolean) -> Unit,
    setTestMessage: (String) -> Unit,
    setTesting: (Boolean) -> Unit
) {
    // The test runs on the IO dispatcher, and the function suspends until the test returns before
    // any state is written.
    val result = withContext(Dispatchers.IO) { ConnectionTester.test(cfg) }
    setTestOk(result.ok)
    setTestMessage(result.message)
    // The busy flag is cleared last, after the outcome and message are already set.
    setTesting(false)
}
