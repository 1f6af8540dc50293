package com.caltelix.app

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.model.UsageMeter
import com.caltelix.app.ui.SettingsStore
import com.caltelix.app.ui.TimeTracker

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        SettingsStore.init(this)
        // TimeTracker is initialised before the permission check and summary below read it.
        TimeTracker.init(this)
        // Only ask for notification permission once there's something worth telling;
        // with the permission already in place, post the weekly summary if it's due.
        if (TimeTracker.worthAskingForPermission()) {
            // Below API 33 posting needs no runtime permission, so the summary goes straight out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // While the request is pending, no summary is posted on this launch.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            } else {
                TimeTracker.postWeeklySummaryIfDue(this)
            }
        }
        UsageMeter.init(this)
        // Demo mode: launched with the boolean extra "demo" set to true.
        val demo = intent?.getBooleanExtra("demo", false) == true
        // The demo flag reaches DeviceStore before setContent composes TetherApp with the same
        // flag.
        DeviceStore.init(this, demo)
        setContent {
            TetherApp(demo, null, null)
        }
    }

    // Checkpoint tracked time whenever the app leaves the foreground.
    override fun onStop() {
        super.onStop()
        TimeTracker.checkpoint()
    }

    // Below API 31: enter PiP ourselves when the user leaves the app while PiP is wanted.
    // API 31+ instead relies on auto-enter (see RemotePip.setAutoEnter), so this is skipped there.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        if (!RemotePip.wantsPip.value) return
        // Uses the last known remote size; zero width or height falls back to 16:9.
        RemotePip.enterNow(this, RemotePip.remoteW.value, RemotePip.remoteH.value)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors every system PiP change, including exits the user makes, into Compose state.
        RemotePip.inPip.value = isInPictureInPictureMode
    }
}
