/*
 * Backs the connection form with one Compose state holder per field and turns those holders into a
 * ServerConfig. Each getter reads a holder's current value and each setter replaces it, so a write
 * through a setter recomposes whatever reads that holder. buildServerConfig takes a snapshot of
 * the holders when it is called. It trims and defaults the text inputs, derives the channel count
 * and content type from the toggles, and lays the results over a previously saved ServerConfig.
 * The caller owns every holder, and nothing here keeps state of its own.
 */
package com.dev.broadcaststudio.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.ServerProtocol

// Top-level helpers for the connection screen: simple state getters and setters
// for the form fields, and a builder that turns the current form values into a
// ServerConfig.

private fun getProtocol(protocolState: MutableState<ServerProtocol>): ServerProtocol {
    return protocolState.value;
}

private fun setProtocol(protocolState: MutableState<ServerProtocol>, value: ServerProtocol) {
    protocolState.value = value;
}

private fun getHost(hostState: MutableState<String>): String {
    return hostState.value;
}

fun setHost(hostState: MutableState<String>, value: String) {
    hostState.value = value;
}

private fun getPort(portState: MutableState<String>): String {
    return portState.value;
}

fun setPort(portState: MutableState<String>, value: String) {
    portState.value = value;
}

fun getBackupHost(backupHostState: MutableState<String>): String {
    return backupHostState.value;
}

fun setBackupHost(backupHostState: MutableState<String>, value: String) {
    backupHostState.value = value;
}

fun getBackupPort(backupPortState: MutableState<String>): String {
    return backupPortState.value;
}

fun setBackupPort(backupPortState: MutableState<String>, value: String) {
    backupPortState.value = value;
}

private fun getMount(mountState: MutableState<String>): String {
    return mountState.value;
}

fun setMount(mountState: MutableState<String>, value: String) {
    mountState.value = value;
}

private fun getUsername(usernameState: MutableState<String>): String {
    return usernameState.value;
}

fun setUsername(usernameState: MutableState<String>, value: String) {
    usernameState.value = value;
}

private fun getPassword(passwordState: MutableState<String>): String {
    return passwordState.value;
}

fun setPassword(passwordState: MutableState<String>, value: String) {
    passwordState.value = value;
}

fun getShowPassword(showPasswordState: MutableState<Boolean>): Boolean {
    return showPasswordState.value;
}

fun setShowPassword(showPasswordState: MutableState<Boolean>, value: Boolean) {
    showPasswordState.value = value;
}

private fun getUseMp3(useMp3State: MutableState<Boolean>): Boolean {
    return useMp3State.value;
}

fun setUseMp3(useMp3State: MutableState<Boolean>, value: Boolean) {
    useMp3State.value = value;
}

fun getBitrate(bitrateState: MutableState<Int>): Int {
    return bitrateState.value;
}

fun setBitrate(bitrateState: MutableState<Int>, value: Int) {
    bitrateState.value = value;
}

private fun getStereo(stereoState: MutableState<Boolean>): Boolean {
    return stereoState.value;
}

fun setStereo(stereoState: MutableState<Boolean>, value: Boolean) {
    stereoState.value = value;
}

private fun getAutoReconnect(autoReconnectState: MutableState<Boolean>): Boolean {
    return autoReconnectState.value;
}

private fun setAutoReconnect(autoReconnectState: MutableState<Boolean>, value: Boolean) {
    autoReconnectState.value = value;
}

private fun getStreamId(streamIdState: MutableState<String>): String {
    return streamIdState.value;
}

fun setStreamId(streamIdState: MutableState<String>, value: String) {
    streamIdState.value = value;
}

private fun getSampleRate(sampleRateState: MutableState<Int>): Int {
    return sampleRateState.value;
}

fun setSampleRate(sampleRateState: MutableState<Int>, value: Int) {
    sampleRateState.value = value;
}

private fun getTestMessage(testMessageState: MutableState<String>): String {
    return testMessageState.value;
}

fun setTestMessage(testMessageState: MutableState<String>, value: String) {
    testMessageState.value = value;
}

private fun getTestOk(testOkState: MutableState<Boolean>): Boolean {
    return testOkState.value;
}

fun setTestOk(testOkState: MutableState<Boolean>, value: Boolean) {
    testOkState.value = value;
}

private fun getTesting(testingState: MutableState<Boolean>): Boolean {
    return testingState.value;
}

fun setTesting(testingState: MutableState<Boolean>, value: Boolean) {
    testingState.value = value;
}

/**
 * The log tick is a MutableIntState, so it is read and written through intValue rather than value,
 * which keeps the Int unboxed.
 */
fun getLogTick(logTickState: MutableIntState): Int {
    return logTickState.intValue;
}

fun setLogTick(logTickState: MutableIntState, value: Int) {
    logTickState.intValue = value;
}

/**
 * Only the fields the form edits are replaced. The first ten arguments to copy are positional, so
 * they bind to ServerConfig's constructor parameters in declaration order, and changing that order
 * would change which field receives each value.
 */
private fun buildServerConfig(
    saved: ServerConfig,
    protocolState: MutableState<ServerProtocol>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    mountState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    bitrateState: MutableState<Int>,
    stereoState: MutableState<Boolean>,
    autoReconnectState: MutableState<Boolean>,
    streamIdState: MutableState<String>,
    sampleRateState: MutableState<Int>,
    useMp3State: MutableState<Boolean>
): ServerConfig {
    val protocol = getProtocol(protocolState)
    val host = getHost(hostState).trim()
    // The port text is parsed without trimming, so any input that is not a plain integer falls
    // back to the protocol's default port. For example, "8000" gives 8000, while "", "abc" and "
    // 8000" with a leading space all give defaultPort.
    val portNumber = getPort(portState).toIntOrNull()
    val port = portNumber ?: getProtocol(protocolState).defaultPort
    val mount = getMount(mountState).trim()
    // Whitespace-only input has already been reduced to an empty string by the trim above, and
    // either an empty or a blank mount becomes "/live".
    val mountPoint = if (mount.isBlank())  "/live" else mount
    val usernameInput = getUsername(usernameState).trim()
    // An empty or whitespace-only username field yields "source" instead of an empty string.
    val username = if (usernameInput.isBlank())  "source" else usernameInput
    // The password is the only text field taken exactly as typed, with no trim, so any leading or
    // trailing spaces are kept in the config.
    val password = getPassword(passwordState)
    val bitrate = getBitrate(bitrateState)
    // The stereo toggle maps to a channel count: true gives 2 and false gives 1.
    val channels = if (getStereo(stereoState))  2 else 1
    val autoReconnect = getAutoReconnect(autoReconnectState)
    val streamIdNumber = getStreamId(streamIdState).toIntOrNull()
    // A non-numeric or empty stream id becomes 1. A parsed value such as 0 or -5 is kept as it is,
    // because only a null result triggers the default.
    val streamId = streamIdNumber ?: 1
    val sampleRate = getSampleRate(sampleRateState)
    val useMp3 = getUseMp3(useMp3State)
    // The content type follows the MP3 toggle, and useMp3 is also passed into the copy, so the two
    // fields always agree in the returned config.
    val contentType = if (useMp3)  "audio/mpeg" else "audio/aac"
    // The remaining fields keep the values from the saved config.
    return saved.copy(
        protocol, host, port, mountPoint, username, password, streamId, bitrate,
        sampleRate, channels,
        autoReconnect = autoReconnect, contentType = contentType, useMp3 = useMp3
    )
}
