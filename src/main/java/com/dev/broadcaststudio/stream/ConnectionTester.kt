/*
 * Tests a server config by connecting a StreamClient, writing 512 zero bytes and closing, and
 * returns a TestResult with a readable success or failure message.
 */
package com.dev.broadcaststudio.stream

import com.dev.broadcaststudio.data.ServerConfig

object ConnectionTester {
    fun test(cfg: ServerConfig): TestResult {
        if (!cfg.isValid()) return TestResult(false, "Host and password are required.")
        val client = StreamClient(cfg)
        return try {
            client.connect()
            // send a short burst of silence, then disconnect cleanly
            val silence = ByteArray(512)
            client.write(silence, 0, silence.size)
            client.close()
            TestResult(true, "Connected to ${cfg.host}:${cfg.port} successfully.")
        } catch (e: Exception) {
            // Any exception from connect or write becomes a failure, using its message or a
            // generic fallback.
            TestResult(false, e.message ?: "Connection failed.")
        } finally {
            client.close()
        }
    }
}
