/*
 * Builds the settings sheet as a Compose screen: a fixed header with a Done pill sits above a
 * scrolling column of labelled card sections, and the dialogs those sections can open are drawn
 * after it. SettingsScreen owns the MutableState holders for the week sheet, the logout and delete
 * confirmations, the working flag and the notice and error messages. It hands the holders
 * themselves to the row composables so they can set them, reads the same holders through
 * delegates, and shows a dialog whenever one is set. The shared row builders give every row the
 * same icon column and padding, and Divider's inset lines up with the row text. Appearance and
 * preference rows read SettingsStore and write back through its select and update functions.
 */
package com.caltelix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.caltelix.app.model.DeviceStore
import kotlinx.coroutines.launch

// Settings screen. Every section is a short label above a rounded card;
// all colours come from Theme.
private const val SITE = "https://acme.example"

/**
 * Takes three callbacks: onClose for the Done pill, onSignedOut after logout or deletion, and
 * onDemo, which also decides whether the Demo section is shown at all.
 */
@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    onSignedOut: () -> Unit,
    onDemo: (() -> Unit)? = null,
) {
    // Plain remember, not rememberSaveable, so open dialogs and messages do not survive a
    // configuration change.
    // The rows take these states themselves; the screen reads them through the delegates.
    val showWeekState = remember { mutableStateOf(false) }
    val confirmLogoutState = remember { mutableStateOf(false) }
    val confirmDeleteState = remember { mutableStateOf(false) }
    // Gets no delegate because the screen itself only ever sets it to true; the account rows and
    // deleteAccountAndSignOut read or reset it through the holder.
    val workingState = remember { mutableStateOf(false) }
    // Null means no dialog; any non-null text is shown in the Error dialog below until it is
    // dismissed.
    val errorState = remember { mutableStateOf<String?>(null) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    var showWeek by showWeekState
    var confirmLogout by confirmLogoutState
    var confirmDelete by confirmDeleteState
    var error by errorState
    var notice by noticeState
    // Coroutines launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Falls back to a fixed label when the package info can't be read.
    val version = remember {
        // runCatching catches any failure from the lookup, not just a missing package. For
        // example, versionName 2.1 and versionCode 40 give "2.1 (40)".
        runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${pi.versionCode})"
        }.getOrDefault("1.0 (3)")
    }

    Box(
        Modifier.fillMaxSize().background(Theme.sheetGround),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Header — title centred, Done pill right (the sheet chrome).
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    "Settings",
                    color = Theme.sheetText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
                // clip comes before clickable so the ripple stays inside the pill, and padding
                // comes after it so the padded area is also tappable.
                Box(
                    Modifier.align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .background(Theme.sheetCard)
                        .clickable(onClick = onClose)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text("Done", color = Theme.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // weight(1f) gives the list the height left below the header, so verticalScroll has a
            // bounded viewport. Because navigationBarsPadding comes after the scroll, the bottom
            // inset scrolls with the content and the last card can be lifted clear of the
            // navigation bar.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Section("Account") {
                    SettingsAccountRows(noticeState, confirmLogoutState, workingState, confirmDeleteState)
                }
                Section("Your time") { ShowWeekRow(showWeekState) }
                Section("Appearance") { AppearanceRows() }
                Section("Preferences") { PreferenceRows() }
                // Both conditions are needed: a demo session with no onDemo callback shows no Demo
                // section.
                if (DeviceStore.isDemo && onDemo != null) {
                    Section("Demo") { LeaveDemoRow(onLeaveDemo = onDemo) }
                }
                Section("Support") {
                    SettingsLinksRows(context, errorState)
                }
                Section("About") {
                    SettingsActionRows(version, context, errorState)
                }
                // Adds room below the last card so it does not end flush with the scroll edge.
                Spacer(Modifier.height(28.dp))
            }
        }
    }

    if (showWeek) {
        // Turning off the platform width lets the week sheet size itself instead of taking the
        // default dialog width.
        Dialog(
            onDismissRequest = { showWeek = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Gets the same holder that the dialog's onDismissRequest clears.
            SettingsWeekSheet(showWeekState)
        }
    }

    // The flag is cleared before the session, so the dialog is gone before onSignedOut runs.
    if (confirmLogout) {
        Confirm(
            title = "Log out?",
            message = "You'll need to sign in again to reach your machines.",
            confirmLabel = "Log Out",
            onConfirm = {
                confirmLogout = false
                SettingsStore.clearSession()
                onSignedOut()
            },
            onDismiss = { confirmLogout = false },
        )
    }

    if (confirmDelete) {
        Confirm(
            title = "Delete account?",
            message = "This permanently deletes your ACME account and unpairs your devices from it. This can't be undone.",
            confirmLabel = "Delete",
            onConfirm = {
                confirmDelete = false
                val token = SettingsStore.getToken()
                if (token == null) {
                    SettingsStore.clearSession()
                    onSignedOut()
                } else {
                    // Setting working first and clearing any earlier error means the spinner shows
                    // and no stale error remains while the request is in flight.
                    workingState.value = true
                    error = null
                    // This coroutine lives in the screen's scope. deleteAccountAndSignOut resets
                    // working only once the request ends, so the spinner covers it on either
                    // outcome.
                    scope.launch { deleteAccountAndSignOut(token, onSignedOut, workingState, errorState) }
                }
            },
            onDismiss = { confirmDelete = false },
        )
    }

    // Dismissal nulls the holder, which removes the dialog on the next composition.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { SettingsNoticeButton(noticeState) },
            title = { Text("Notice") },
            text = { SettingsNoticeText(it) },
            containerColor = Theme.sheetCard,
        )
    }
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { SettingsErrorButton(errorState) },
            title = { Text("Error") },
            text = { SettingsErrorText(it) },
            containerColor = Theme.sheetCard,
        )
    }
}

/**
 * Does not hide itself; each caller's onConfirm and onDismiss must reset the caller's own flag, as
 * both uses in SettingsScreen do.
 */
@Composable
private fun Confirm(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ConfirmButton(onConfirm, confirmLabel) },
        dismissButton = { ConfirmDismissButton(onDismiss) },
        title = { ConfirmTitle(title) },
        text = { ConfirmMessage(message) },
        containerColor = Theme.sheetCard,
    )
}

// A label over a rounded card — the sheet's preference-group shape.
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth followed by widthIn(max = 560.dp) fills narrow screens but caps cards on wide
    // ones, where the parent column's CenterHorizontally alignment centres them.
    Column(
        Modifier.fillMaxWidth().widthIn(max = 560.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 6dp start inset sets the label slightly in from the card's rounded edge.
        Text(
            title,
            color = Theme.sheetLabel,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 6.dp, top = 22.dp, bottom = 7.dp),
        )
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.sheetCard),
        ) { content() }
    }
}

/**
 * The 47dp start inset equals RowShell's 14dp padding plus the 21dp icon plus the 12dp spacer, so
 * the line starts under the row text rather than under the icon.
 */
@Composable
internal fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 47.dp)
            .height(1.dp)
            .background(Theme.sheetDivider),
    )
}

/**
 * The caller's modifier goes first, so a clickable passed in covers the padded area as well as the
 * content.
 */
@Composable
private fun RowShell(
    icon: ImageVector,
    tint: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text in content carries the
        // meaning.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(21.dp))
        Spacer(Modifier.width(12.dp))
        content()
    }
}

@Composable
internal fun ValueRow(label: String, value: String, icon: ImageVector) {
    RowShell(icon = icon, tint = Theme.accent) { SettingsValueRowContent(label, value) }
}

@Composable
internal fun ActionRow(
    title: String,
    icon: ImageVector,
    danger: Boolean = false,
    accent: Boolean = false,
    busy: Boolean = false,
    trailing: String? = null,
    chevron: Boolean = false,
    onClick: () -> Unit,
) {
    val tint = if (danger) Theme.sheetDanger else Theme.accent
    // The trailing argument passed on resolves like this: with trailing null and chevron true it
    // is "", with both absent it is null, and any given trailing text is passed whatever chevron
    // is.
    RowShell(
        icon = icon,
        tint = tint,
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        // ActionRowContent draws the chevron after trailing text, so a bare chevron is an empty one.
        ActionRowContent(danger, accent, title, trailing ?: if (chevron) "" else null, busy)
    }
}

@Composable
internal fun LinkRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    RowShell(icon = icon, tint = Theme.accent, modifier = Modifier.clickable(onClick = onClick)) {
        LinkRowContent(title)
    }
}

/**
 * RowShell gets no clickable modifier here, so only what SettingsToggleRowContent draws can call
 * onChange.
 */
@Composable
internal fun ToggleRow(
    title: String,
    icon: ImageVector,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    RowShell(icon = icon, tint = Theme.accent) { SettingsToggleRowContent(title, checked, onChange) }
}

// System / Light / Dark; the current choice carries the filled check.
@Composable
internal fun AppearanceRows() {
    // Row order follows the enum declaration order, and a divider goes before every row except the
    // first.
    Appearance.entries.forEachIndexed { i, a ->
        if (i > 0) Divider()
        val current = SettingsStore.appearance == a
        // The title lowercases the constant's name and then capitalises the first letter, so a
        // name of DARK becomes "Dark". Tapping the current choice calls selectAppearance with the
        // same value again.
        ActionRow(
            title = a.name.lowercase().replaceFirstChar { it.uppercase() },
            icon = if (current) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            accent = current,
            onClick = { SettingsStore.selectAppearance(a) },
        )
    }
}

@Composable
internal fun PreferenceRows() {
    // The checked value is read from SettingsStore on each composition, and changes go back
    // through the store's update function references.
    ToggleRow("Keep the screen awake", Icons.Filled.LightMode, SettingsStore.keepAwake, SettingsStore::updateKeepAwake)
    Divider()
    ToggleRow("Haptics", Icons.Filled.Vibration, SettingsStore.haptics, SettingsStore::updateHaptics)
}

// Opens a link in another app; reports only when no app can handle it.
internal fun openUrl(context: Context, errorText: MutableState<String?>, url: String) {
    // When errorText is the screen's errorState, setting it opens the Error dialog there. Any
    // other failure is caught and leaves errorText as it was.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { if (it is ActivityNotFoundException) errorText.value = "No app on this phone can open that link." }
}
