/*
 * Provides the Done button that dismisses a settings notice by setting the shared notice text to
 * null.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SettingsNoticeButton(noticeText: MutableState<String?>) {
    TextButton(remember { { noticeText.value = null } }) { Text("Done") }
}
