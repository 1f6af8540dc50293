/*
 * A 1-dp field with transparent text and cursor captures soft-keyboard input and turns each edit
 * into onText, onBackspace or onReturn calls. After every change its value is reset to the
 * zero-width anchor, so each edit is compared against a one-character baseline. An effect keyed on
 * active focuses the field and shows the keyboard, or hides it.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// Zero-width anchor: the hidden field always holds "\u200b" so Backspace on an
// "empty" field still fires onValueChange (as an empty value). We diff against the anchor.
private const val ANCHOR = "\u200b"

/** Hidden text field that captures IME output and forwards it to the host. */
@Composable
fun RemoteKeyboard(
    active: Boolean,
    onText: (String) -> Unit,
    onBackspace: () -> Unit,
    onReturn: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // The cursor after the anchor (index 1) makes typed text append behind it and makes Backspace
    // delete the anchor itself.
    var tfv by remember { mutableStateOf(TextFieldValue(ANCHOR, selection = TextRange(1))) }

    LaunchedEffect(active) {
        if (active) {
            // An exception from requestFocus is swallowed so the keyboard is still shown.
            runCatching { focus.requestFocus() }
            controller?.show()
        } else {
            controller?.hide()
        }
    }

    // The effect is registered before this return, so hide() still runs while the field is no
    // longer composed.
    if (!active) return
    BasicTextField(
        value = tfv,
        onValueChange = { v ->
            val s = v.text
            when {
                s.isEmpty() -> onBackspace()    // anchor deleted -> one backspace
                // Input equal to the anchor alone produces no callback. For anchor plus "ab\ncd",
                // added splits into ["ab","cd"], giving onText("ab"), onReturn(), onText("cd").
                s.length > 1 -> {
                    val added = s.substring(1)
                    val lines = added.split('\n')
                    // For "x\n", the empty last line is skipped but its preceding onReturn is
                    // still sent.
                    lines.forEachIndexed { i, line ->
                        if (line.isNotEmpty()) onText(line)
                        if (i < lines.lastIndex) onReturn()
                    }
                }
            }
            tfv = TextFieldValue(ANCHOR, selection = TextRange(1))   // reset to anchor
        },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false),
        textStyle = TextStyle(color = Color.Transparent),
        cursorBrush = SolidColor(Color.Transparent),
        modifier = Modifier.size(1.dp).focusRequester(focus),
    )
}
