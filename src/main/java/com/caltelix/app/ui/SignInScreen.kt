/*
 * Shows a sign-up or sign-in form and turns a valid submission into a stored session. SignInScreen
 * keeps the form in remembered state that every Field and SegButton callback writes to, and each
 * edit clears the error banner. On submit, requirement is checked first; only when it passes does
 * a coroutine call AccountApi, save the returned session through SettingsStore, and hand the
 * account name to onDone. An optional demo button calls onDemo without touching the form.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltelix.app.net.AccountApi
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(onDone: (String) -> Unit, onDemo: (() -> Unit)? = null) {
    // Starts as true, so the screen opens in create-account mode; both toggle buttons also reset
    // error so a message from the other mode does not linger.
    var creating by remember { mutableStateOf(true) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null hides the banner; any field edit, mode switch or new submit sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so a request still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.brandGround),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Spacer(Modifier.height(60.dp))
            TetherMark(Modifier.size(128.dp), Theme.brandAccent)

            // Create account / Sign in toggle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(Theme.brandCard)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SegButton("Create account", creating, Modifier.weight(1f)) { creating = true; error = null }
                SegButton("Sign in", !creating, Modifier.weight(1f)) { creating = false; error = null }
            }

            Field("Account name", account) { account = it; error = null }
            Field("Password", password, password = true) { password = it; error = null }
            // Only shown while creating; the typed code stays in invite when hidden, and
            // requirement ignores it in sign-in mode.
            if (creating) Field("Signup code", invite) { invite = it; error = null }

            // Error banner, shown only when there's something to fix.
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.18f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }

            // Clickable even when incomplete (only disabled while busy); it shows the exact problem instead.
            val ready = requirement(account, password, creating, invite) == null
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (ready) Theme.brandAccent else Theme.brandAccent.copy(alpha = 0.75f))
                    .clickable(enabled = !busy) {
                        // Validation runs again at tap time to pick the exact message. For
                        // example, account "  al " trims to "al" (2 characters), so the
                        // account-name message is shown and no request is sent.
                        requirement(account, password, creating, invite)?.let {
                            error = it
                            return@clickable
                        }
                        // Setting busy disables the clickable above, so further taps cannot launch
                        // a second request until this one succeeds or fails.
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // Both calls return an object whose account, token, relayHost and
                                // relayPort are read below.
                                val s = if (creating) AccountApi.signUp(account, password, invite)
                                else AccountApi.signIn(account, password)
                                // The session is saved before busy is cleared and onDone runs, and
                                // onDone receives s.account from the response rather than the
                                // typed text.
                                SettingsStore.saveSession(s.account, s.token, s.relayHost, s.relayPort)
                                busy = false
                                onDone(s.account)
                            } catch (e: Exception) {
                                busy = false
                                // Uses the exception's own message when it has one, otherwise the
                                // generic relay message.
                                error = e.message ?: "Could not reach the relay."
                            }
                        }
                    }
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the busy label while a request is in flight, otherwise the label matching
                // the current mode.
                Text(
                    text = if (busy) "Working\u2026" else if (creating) "Create account" else "Sign in",
                    color = Theme.onBrandAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }

            // Optional demo entry point that needs no account.
            if (onDemo != null) {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.16f))
                        .clickable { onDemo() }
                        .padding(horizontal = 20.dp, vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "See a demo",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    text = "No account needed. Sample machines, nothing real is connected.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Text(
                text = "Your account keeps your machines in a private space. " +
                    "Your password is sent once over an encrypted connection and kept only as a one-way hash.",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** What's missing before submitting, or null when ready. */
private fun requirement(account: String, password: String, creating: Boolean, invite: String): String? = when {
    // Checks run in order and the first failing one wins. Only the account name is trimmed; the
    // password is measured as typed, so spaces count toward its 8 characters.
    account.trim().length < 3 -> "Your account name needs at least 3 characters."
    password.length < 8 -> "Your password needs at least 8 characters."
    // isBlank means a code made only of spaces still fails, but this rule only applies in
    // create-account mode.
    creating && invite.isBlank() -> "New accounts need a signup code. Already have an account? Tap Sign in above."
    else -> null
}

/**
 * One half of the mode toggle; the selected half is filled with the accent colour and uses the
 * matching text colour.
 */
@Composable
private fun SegButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) Theme.brandAccent else Color.Transparent)
            .clickable { onClick() }
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) Theme.onBrandAccent else Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A single-line text input drawn as a rounded card with its own placeholder, focus handling and
 * optional password masking.
 */
@Composable
internal fun Field(
    placeholder: String,
    value: String,
    password: Boolean = false,
    onChange: (String) -> Unit,
) {
    // Attached to the BasicTextField below so a tap anywhere on the surrounding box can move focus
    // into it.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Passed with indication = null, so tapping the box shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(Theme.brandCard)
            .border(1.dp, Theme.brandStroke, RoundedCornerShape(13.dp))
            // Tap anywhere in the box to focus the field and raise the keyboard.
            .clickable(interactionSource = interaction, indication = null) {
                // runCatching keeps any exception thrown by requestFocus from escaping the click;
                // the keyboard is asked to show either way.
                runCatching { focus.requestFocus() }
                keyboard?.show()
            }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder sits in the same Box under the text field and disappears as soon as
        // value has a character.
        if (value.isEmpty()) {
            Text(text = placeholder, color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
        }
        // When password is true the text is masked and a password keyboard is requested; in every
        // case autocorrect is off and the IME action is Next.
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true, cursorBrush = SolidColor(Color.White),
        )
    }
}
