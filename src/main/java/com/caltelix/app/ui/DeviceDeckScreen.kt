package com.caltelix.app.ui

import androidx.compose.runtime.Composable
import com.caltelix.app.model.Device

/** PLACEHOLDER: to be written (issue "Device deck screen"). */
@Composable
fun DeviceDeckScreen(
    devices: List<Device>,
    onConnect: (Device) -> Unit,
    onPair: () -> Unit,
    onFrost: (Device) -> Unit,
    onRename: (Device, String) -> Unit,
    onForget: (Device) -> Unit,
    onSettings: () -> Unit,
) {
}
