/*
 * Settings screen that keeps its own editable copy of the server configuration and applies it in
 * two ways. Connection, authentication and stream fields live in local Compose state seeded from
 * StudioCore.config, and reach StudioCore only when Save folds them into a ServerConfig through
 * build(). Backup server, buffer length, session limit, phone mic filters and station profiles go
 * straight to StudioCore on every change, outside the Save path. Test connection runs
 * runConnectionTest in a coroutine with a snapshot of the fields, and its callbacks write the
 * outcome back into local state. Storage Access Framework launchers hand the chosen URIs to
 * StudioCore for backup export, restore and playlog export.
 */
package com.dev.broadcaststudio.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.StudioCore
import com.dev.broadcaststudio.data.Diag
import com.dev.broadcaststudio.data.ServerConfig
import com.dev.broadcaststudio.data.ServerProtocol
import com.dev.broadcaststudio.ui.components.*
import com.dev.broadcaststudio.ui.theme.CardBgHigh
import com.dev.broadcaststudio.ui.theme.NeonAmber
import com.dev.broadcaststudio.ui.theme.NeonCyan
import com.dev.broadcaststudio.ui.theme.NeonPurple
import com.dev.broadcaststudio.ui.theme.NeonRed
import com.dev.broadcaststudio.ui.theme.TextMuted
import com.dev.broadcaststudio.ui.theme.TextPrimary
import kotlinx.coroutines.launch

@Composable
fun ConnectionScreen(context: Context) {
    // The fields below are keyed on the stored config: each keeps its own edits until the config
    // changes (Save, Load of a profile, Restore), and then shows the new stored values.
    val saved = StudioCore.config.value
    var protocol by remember(saved) { mutableStateOf(saved.protocol) }
    var stationName by remember(saved) { mutableStateOf(saved.stationName) }
    var host by remember(saved) { mutableStateOf(saved.host) }
    // Port is held as text so the field can show partial or invalid input; build() parses it and
    // falls back to the protocol's default port when it doesn't parse, so "80a" becomes
    // defaultPort.
    var port by remember(saved) { mutableStateOf(saved.port.toString()) }
    // Backup ("failover") server.
    var backupHost by remember(saved) { mutableStateOf(StudioCore.backupHost.value) }
    // The backup server comes from separate StudioCore values rather than ServerConfig, so build()
    // and Save never touch it; its fields save on every keystroke instead.
    var backupPort by remember(saved) { mutableStateOf(StudioCore.backupPort.value.toString()) }
    var mount by remember(saved) { mutableStateOf(saved.mount) }
    var username by remember(saved) { mutableStateOf(saved.username) }
    var password by remember(saved) { mutableStateOf(saved.password) }
    var showPassword by remember { mutableStateOf(false) }
    var useMp3 by remember(saved) { mutableStateOf(saved.useMp3) }
    var bitrate by remember(saved) { mutableStateOf(saved.bitrate) }
    // Only a channel count of exactly 2 shows as stereo; any other stored count shows mono, and
    // build() writes 1 for it.
    var stereo by remember(saved) { mutableStateOf(saved.channels == 2) }
    var autoReconnect by remember(saved) { mutableStateOf(saved.autoReconnect) }
    // SHOUTcast stream ID; the field is hidden for Icecast.
    var streamId by remember(saved) { mutableStateOf(saved.streamId.toString()) }
    var sampleRate by remember(saved) { mutableStateOf(saved.sampleRate) }
    var testMessage by remember { mutableStateOf<String?>(null) }
    var testOk by remember { mutableStateOf(false) }
    var testing by remember { mutableStateOf(false) }
    // A counter rather than a flag: 0 hides the log, and each click increments it, which changes
    // state and recomposes the card so Diag.recent is read again.
    var showLog by remember { mutableIntStateOf(0) }
    // The scope is tied to this composition, so a running connection test is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Builds a config from the saved one and the fields currently on screen.
    fun build(): ServerConfig = saved.copy(
        protocol = protocol,
        stationName = stationName,
        host = host,
        port = port.toIntOrNull() ?: protocol.defaultPort,
        mount = mount,
        username = username,
        password = password,
        bitrate = bitrate,
        channels = if (stereo) 2 else 1,
        autoReconnect = autoReconnect,
        streamId = streamId.toIntOrNull() ?: saved.streamId,
        sampleRate = sampleRate,
        useMp3 = useMp3,
    )

    // Storage Access Framework pickers for backup export, backup restore and playlog export.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) StudioCore.exportBackup(context, uri)
    }
    // OpenDocument takes an array of MIME types; every launcher here gets a null URI when the user
    // cancels the picker, and the callback then does nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) StudioCore.importBackup(context, uri)
    }
    val playlogLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        if (uri != null) StudioCore.exportPlaylog(context, uri)
    }

    // verticalScroll is applied before padding, so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ScreenHeader("Settings", "Broadcast configuration")
        Spacer(Modifier.height(14.dp))

        SectionLabel("Server type")
        Spacer(Modifier.height(8.dp))
        // The chips work on labels only, so the selected label is mapped back to a protocol by
        // matching label; firstOrNull means an unmatched label changes nothing.
        ChipRow(
            options = ServerProtocol.values().map { it.label },
            selected = protocol.label,
            onSelected = { label ->
                ServerProtocol.values().firstOrNull { it.label == label }?.let { selectedProtocol ->
                    protocol = selectedProtocol
                    // Switch to the protocol's default port.
                    port = selectedProtocol.defaultPort.toString()
                }
            },
        )
        Spacer(Modifier.height(14.dp))

        NeonCard {
            SectionLabel("Connection details")
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(value = stationName, onValueChange = { stationName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Station name") }, singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = host, onValueChange = { host = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Server host") }, singleLine = true, placeholder = { Text("server.local or IP") })
            Spacer(Modifier.height(8.dp))
            // Failover server, offered for every protocol.
            OutlinedTextField(value = backupHost, onValueChange = {
                backupHost = it
                StudioCore.setBackupServer(context, backupHost, backupPort.toIntOrNull() ?: 0)
            }, modifier = Modifier.fillMaxWidth(), label = { Text("Backup server host (optional)") }, singleLine = true, placeholder = { Text("failover.server.local") })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = backupPort, onValueChange = {
                backupPort = it
                StudioCore.setBackupServer(context, backupHost, backupPort.toIntOrNull() ?: 0)
            }, modifier = Modifier.fillMaxWidth(), label = { Text("Backup port") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.height(8.dp))
            // The text isn't filtered to digits; a non-numeric value is kept on screen and only
            // replaced by the default port inside build().
            OutlinedTextField(value = port, onValueChange = { port = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true, placeholder = { Text("e.g. 8000") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        Spacer(Modifier.height(12.dp))

        NeonCard {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Authentication")
                // Small cyan "ENCRYPT" badge.
                Box(modifier = Modifier.background(NeonCyan.copy(alpha = 0.15f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                    Text("ENCRYPT", color = NeonCyan, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Mount point and username are only shown for Icecast.
            if (protocol == ServerProtocol.ICECAST) {
                OutlinedTextField(value = mount, onValueChange = { mount = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mount point") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = username, onValueChange = { username = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                Spacer(Modifier.height(8.dp))
            }
            // The stream ID is only shown for the non-Icecast protocols.
            if (protocol != ServerProtocol.ICECAST) {
                // Keeping only digits leaves just two failure cases for build(): an empty field or
                // a number too large for Int, such as "99999999999", both of which fall back to
                // saved.streamId.
                OutlinedTextField(value = streamId, onValueChange = { streamId = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(), label = { Text("Stream ID (SHOUTcast only)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(8.dp))
            }
            // The trailing button flips showPassword, which switches the field between masked and
            // plain text on the next composition.
            OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, trailingIcon = { TextButton(onClick = { showPassword = !showPassword }) { Text(if (showPassword) "Hide" else "Show", color = NeonCyan, fontSize = 10.sp) } }, visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
        }
        Spacer(Modifier.height(12.dp))

        NeonCard {
            SectionLabel("Stream settings")
            Spacer(Modifier.height(10.dp))
            // useMp3 is true only when "MP3" is picked; any other choice means AAC.
            SelectField(label = "Encoding", value = if (useMp3) "MP3" else "AAC", options = listOf("MP3", "AAC"), onChange = { useMp3 = it == "MP3" })
            Spacer(Modifier.height(10.dp))
            // Only the listed options reach onChange, each with a number before the space, so "128
            // kbps" parses to 128.
            SelectField(label = "Bitrate", value = "$bitrate kbps", options = listOf(64, 96, 128, 160, 192, 256, 320).map { "$it kbps" }, onChange = { bitrate = it.substringBefore(" ").toInt() })
            Spacer(Modifier.height(10.dp))
            // The buffer has no local state: picking "2s" cuts at the "s", parses to 2 and is
            // applied at once through setBufferSeconds, apart from Save.
            SelectField(label = "Buffer", value = "${StudioCore.bufferSeconds.value}s", options = listOf("1s", "2s", "3s"), onChange = { StudioCore.setBufferSeconds(context, it.substringBefore("s").toInt()) })
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SelectField(label = "Channels", value = if (stereo) "2" else "1", options = listOf("1", "2"), onChange = { stereo = it == "2" }, modifier = Modifier.weight(1f))
                // "48000 Hz" is cut at the space and parsed to 48000; the field shows the stored
                // rate with the same suffix so it matches an option.
                SelectField(label = "Sample rate", value = "${sampleRate} Hz", options = listOf("44100 Hz", "48000 Hz"), onChange = { sampleRate = it.substringBefore(" ").toInt() }, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(12.dp))

        // Auto reconnect is local and saved only by Save; the two mic filter rows below write to
        // StudioCore immediately.
        CheckRow("Auto Reconnect on Disconnect", autoReconnect, { autoReconnect = it })
        Spacer(Modifier.height(10.dp))
        // The phone's own mic processing filters.
        CheckRow("Phone AGC (can change the voice)", StudioCore.systemAgc.value) { StudioCore.setSystemAgc(it) }
        Spacer(Modifier.height(10.dp))
        // The checked state is read from StudioCore each composition, so the row follows the
        // stored value rather than a local copy.
        CheckRow("Phone noise suppressor", StudioCore.systemNoiseSuppress.value) { StudioCore.setSystemNoiseSuppress(it) }
        Spacer(Modifier.height(12.dp))

        // Backup, restore and playlog export.
        NeonCard {
            SectionLabel("Backup")
            Spacer(Modifier.height(8.dp))
            Text("Saves every setting, playlist, schedule rule and the queue into one file. The file contains your server password, so keep it private.", color = TextMuted, fontSize = 10.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f)) {
                    // CreateDocument takes only a suggested file name; the user can rename it in
                    // the picker before the URI comes back.
                    NeonButton("Export", modifier = Modifier.fillMaxWidth(), bg = CardBgHigh, fg = NeonCyan) { exportLauncher.launch("studio-backup.json") }
                }
                Box(modifier = Modifier.weight(1f)) {
                    // Restore accepts only documents the picker reports as JSON.
                    NeonButton("Restore", modifier = Modifier.fillMaxWidth(), bg = CardBgHigh, fg = NeonAmber) { importLauncher.launch(arrayOf("application/json")) }
                }
            }
            Spacer(Modifier.height(10.dp))
            NeonButton("Export playlog (CSV)", modifier = Modifier.fillMaxWidth(), bg = CardBgHigh, fg = TextMuted) { playlogLauncher.launch("studio-playlog.csv") }
        }
        Spacer(Modifier.height(12.dp))

        // Session length limit in minutes; 0 means off.
        NeonCard {
            SectionLabel("Session limit")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The selected chip is computed against StudioCore.sessionLimitMin, and a tap
                // writes the new limit immediately; 0 is shown as "Off".
                listOf(0, 30, 60, 120).forEach { minutes ->
                    PillChip(label = if (minutes == 0) "Off" else "${minutes}m", selected = StudioCore.sessionLimitMin.value == minutes, onClick = { StudioCore.setSessionLimit(context, minutes) }, accent = NeonAmber)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Save the current server connection as a station profile; load or delete saved ones.
        NeonCard {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Station profiles")
                // Save current saves the stored config as a profile, not anything from this
                // screen's unsaved fields.
                Text("Save current", color = NeonCyan, fontSize = 12.sp, modifier = Modifier.clickable { StudioCore.saveProfile(context) }.padding(4.dp))
            }
            // Profiles are addressed by their position in the current list, so Load and Delete
            // pass the index of the row that was drawn.
            StudioCore.profiles.value.forEachIndexed { index, profile ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(profile.stationName, color = TextPrimary, fontSize = 12.sp, maxLines = 1)
                        Text("${profile.host}:${profile.port}", color = TextMuted, fontSize = 10.sp, maxLines = 1)
                    }
                    Text("Load", color = NeonCyan, fontSize = 11.sp, modifier = Modifier.clickable { StudioCore.applyProfile(context, index) }.padding(6.dp))
                    Text("Delete", color = NeonRed, fontSize = 11.sp, modifier = Modifier.clickable { StudioCore.deleteProfile(context, index) }.padding(6.dp))
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        NeonCard {
            SectionLabel("About")
            Spacer(Modifier.height(8.dp))
            Text("Broadcast Studio", color = TextMuted, fontSize = 10.sp)
        }
        Spacer(Modifier.height(12.dp))

        NeonCard {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Diagnostics")
                // Once the log has been shown the same link reads Refresh; each tap increments
                // showLog to force a fresh read.
                Text(if (showLog > 0) "Refresh" else "Show log", color = NeonCyan, fontSize = 11.sp, modifier = Modifier.clickable { showLog++ }.padding(4.dp))
            }
            if (showLog > 0) {
                Spacer(Modifier.height(6.dp))
                // The last ten diagnostic lines are fetched whenever this card composes while
                // visible, not only on a click.
                val lines = Diag.recent(10)
                if (lines.isEmpty()) Text("No events yet.", color = TextMuted, fontSize = 10.sp)
                else lines.forEach { Text(it, color = TextMuted, fontSize = 9.sp) }
            }
            Spacer(Modifier.height(8.dp))
            Text("Save log file", color = NeonPurple, fontSize = 11.sp, modifier = Modifier.clickable {
                // saveToFile returns null when it can't write, and the status line then reports
                // failure instead of a path.
                val file = Diag.saveToFile(context)
                StudioCore.status.value = if (file != null) "Log saved: ${file.absolutePath}" else "Could not save log"
            }.padding(4.dp))
        }
        Spacer(Modifier.height(12.dp))

        NeonButton("Battery optimisation settings", modifier = Modifier.fillMaxWidth(), bg = CardBgHigh, fg = TextPrimary) {
            try {
                // The settings screen is opened by action string; any exception, such as no
                // activity handling the intent, is caught and the tap has no effect.
                context.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            } catch (e: Exception) {
            }
        }
        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) {
                NeonButton(
                    text = if (testing) "Testing…" else "Test connection",
                    modifier = Modifier.fillMaxWidth(),
                    bg = CardBgHigh,
                    fg = NeonCyan,
                ) {
                    // build() snapshots the fields at tap time, so edits made during the test
                    // don't change what is being tested.
                    val cfg = build()
                    // testing and the message are set before the coroutine starts, so the button
                    // label and the grey status text change on this same tap.
                    testing = true
                    testMessage = "Testing…"
                    scope.launch {
                        // The three callbacks are the only way results reach the screen: success
                        // flag, message text and the end of the testing state.
                        runConnectionTest(cfg, { testOk = it }, { testMessage = it }, { testing = it })
                    }
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                NeonButton(text = "Save", modifier = Modifier.fillMaxWidth(), bg = NeonCyan) {
                    val cfg = build()
                    // Save stores only what build() produced; backup server, buffer, session limit
                    // and mic filters were already saved on change.
                    StudioCore.saveConfig(context, cfg)
                    StudioCore.status.value = "Server settings saved"
                }
            }
        }

        // The message appears once a test has started; it is grey while testing, cyan after
        // success and red after failure.
        testMessage?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(msg, color = if (testing) TextMuted else if (testOk) NeonCyan else NeonRed, fontSize = 11.sp)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Backs the connection form with one Compose state holder per field and turns those holders into a
 * ServerConfig. Each getter reads a holder's current value and each setter replaces it, so a write
 * through a setter recomposes whatever reads that holder. buildServerConfig takes a snapshot of
 * the holders when it is called. It trims and defaults the text inputs, derives the channel count
 * and content type from the toggles, and lays the results over a previously saved ServerConfig.
 * The caller owns every holder, and nothing here keeps state of its own.
 */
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
