/*
 * Provides the OK button that dismisses a settings error by setting the shared error state to
 * null.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsErrorButton(errorText: MutableState<String?>) {
    TextButton(remember { { errorText.value = null } }) { Text("OK") }
}
