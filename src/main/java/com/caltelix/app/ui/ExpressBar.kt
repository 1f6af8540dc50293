/*
 * Draws a row of five equal-width buttons that send remote commands through an RvdClient: copy,
 * paste, undo, spoken dictation and Enter. Every button calls the client first and then
 * onInteract. Copy and Paste each set their own flag to show a check mark and clear the other's
 * flag. The Speak button goes through toggleVoice, which stops recognition, starts it through
 * startListening when RECORD_AUDIO is granted, or asks for the permission and starts listening
 * from the grant callback. One SpeechRecognizer is kept for the composable's lifetime, and its
 * listener clears the listening flag when a result or an error arrives.
 */
package com.caltelix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.KeyboardReturn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caltelix.app.net.RvdClient

@Composable
fun ExpressBar(client: RvdClient, onInteract: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var listening by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var pasted by remember { mutableStateOf(false) }
    // Null when the device has no recognition service; every use is null-safe, so Speak then does
    // nothing and the label stays "Speak".
    val recognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) SpeechRecognizer.createSpeechRecognizer(context) else null
    }
    // The Unit key makes this run once, so the recognizer is destroyed only when ExpressBar leaves
    // composition and is not rebuilt on recomposition.
    DisposableEffect(Unit) { onDispose { recognizer?.destroy() } }

    // Voice is dictation: the recognized text is typed on the PC as a string.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startListening(recognizer, client) { listening = it }
    }

    // The row swallows taps between buttons without showing a ripple.
    Row(
        modifier
            .fillMaxWidth()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        ExpressButton(
            if (copied) "Copied" else "Copy",
            if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
            Modifier.weight(1f),
            selected = copied,
        ) {
            // Copy and Paste are mutually exclusive: once set, the check stays until the other of
            // the two buttons is tapped.
            client.copySelection(); onInteract(); copied = true; pasted = false
        }
        ExpressButton(
            if (pasted) "Pasted" else "Paste",
            if (pasted) Icons.Filled.Check else Icons.Filled.ContentPaste,
            Modifier.weight(1f),
            selected = pasted,
        ) {
            // Mirrors Copy: after Copy then Paste, pasted is true and copied is false.
            client.pasteClipboard(); onInteract(); pasted = true; copied = false
        }
        ExpressButton("Undo", Icons.Filled.Undo, Modifier.weight(1f)) { client.undo(); onInteract() }
        // The listening value is read at tap time, so a tap while "Stop" is shown stops
        // recognition; the selected state uses Theme.bad instead of the default Theme.good.
        ExpressButton(
            if (listening) "Stop" else "Speak",
            if (listening) Icons.Filled.Stop else Icons.Filled.Mic,
            Modifier.weight(1f),
            selected = listening,
            selectedTint = Theme.bad,
        ) { toggleVoice(recognizer, context, micPermission, client, listening) { listening = it }; onInteract() }
        ExpressButton("Enter", Icons.Filled.KeyboardReturn, Modifier.weight(1f)) { client.sendEnter(); onInteract() }
    }
}

/**
 * Expects RECORD_AUDIO to be granted already and installs a new listener on each call, replacing
 * the one from an earlier session.
 */
private fun startListening(recognizer: SpeechRecognizer?, client: RvdClient, setListening: (Boolean) -> Unit) {
    if (recognizer == null) return
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Only the first candidate is used; a null bundle or an empty list gives null and
            // nothing is typed.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!text.isNullOrEmpty()) client.typeText(text)
            // The flag is cleared even when no text came back, so the button returns to "Speak".
            setListening(false)
        }
        // Any error code ends the session the same way, with no text sent.
        override fun onError(error: Int) { setListening(false) }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
    // The flag is set before recognition starts so the button shows "Stop" at once.
    setListening(true)
    recognizer.startListening(intent)
}

private fun toggleVoice(
    recognizer: SpeechRecognizer?,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    client: RvdClient,
    listening: Boolean,
    setListening: (Boolean) -> Unit,
) {
    if (listening) {
        // Speech captured so far may still be recognized and delivered to onResults, which then
        // types it; the flag is cleared here without waiting.
        recognizer?.stopListening()
        setListening(false)
    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        startListening(recognizer, client) { setListening(it) }
    } else {
        // The answer arrives in the micPermission callback, which starts listening only on grant;
        // on denial the flag stays false.
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Compact 52dp button: translucent fill, thin border, icon above a one-line
 *  label; fill and tint switch to [selectedTint] while selected. */
@Composable
private fun ExpressButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    selectedTint: Color = Theme.good,
    onClick: () -> Unit
) {
    // One colour drives both the icon and the label, so the two always switch together.
    val iconTint = if (selected) selectedTint else Color.White
    Column(
        modifier
            .height(52.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(if (selected) selectedTint.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.10f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(13.dp))
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(icon, contentDescription = null, Modifier.size(17.dp), tint = iconTint)
        // A fixed 3dp gap; with the 17dp icon and the 10sp label it fits in the 52dp height.
        Box(Modifier.height(3.dp))
        // maxLines = 1 keeps labels such as "Copied" from wrapping in narrow buttons.
        Text(label, color = iconTint, fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
