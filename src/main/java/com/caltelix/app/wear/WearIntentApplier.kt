/*
 * Turns each watch input intent into a call on the live RvdClient. PhoneWearLink decodes a
 * PATH_INPUT message into a list and passes it to the list overload of apply, which hands each
 * intent to the single-intent overload. Pointer, button, scroll, text and key intents map directly
 * onto client methods. Macros go through macro, which reads the target OS from the client and
 * chooses a key usage and modifier bits for that OS. Preview intents and several macros have no
 * effect here.
 */
package com.caltelix.app.wear

import com.caltelix.app.net.RvdClient
import com.caltelix.link.WatchInputIntent

/**
 * Turns decoded [WatchInputIntent]s into calls on the live [RvdClient].
 * Pure dispatch, no state of its own.
 */
class WearIntentApplier(private val client: RvdClient) {

    /**
     * Intents reach the client in list order, so a button-down, move, button-up batch is replayed
     * in that same order; an empty list does nothing.
     */
    fun apply(intents: List<WatchInputIntent>) = intents.forEach(::apply)

    /**
     * Key and SetKey usages are masked to their low 16 bits, so a usage that converts to -1 is
     * sent as 0xFFFF. Scroll deltas are converted to Float before reaching the client.
     */
    fun apply(i: WatchInputIntent) {
        when (i) {
            is WatchInputIntent.Move            -> client.moveRelative(i.dx, i.dy)
            is WatchInputIntent.MoveTo          -> client.moveToFraction(i.nx, i.ny)
            is WatchInputIntent.Click           -> client.click(i.button, i.count)
            is WatchInputIntent.ButtonDown      -> client.mouseDown(i.button)
            is WatchInputIntent.ButtonUp        -> client.mouseUp(i.button)
            is WatchInputIntent.Scroll          -> client.scroll(i.dx.toFloat(), i.dy.toFloat())
            is WatchInputIntent.Text            -> client.typeText(i.value)
            is WatchInputIntent.Key             -> client.sendKey(i.usage.toInt() and 0xFFFF, i.modifiers)
            is WatchInputIntent.SetKey          -> client.setKey(i.usage.toInt() and 0xFFFF, i.down)
            is WatchInputIntent.MacroIntent     -> macro(i.macro)
            // Preview requests are not applied here.
            is WatchInputIntent.Preview,
            is WatchInputIntent.PreviewRegion   -> Unit
        }
    }

    /**
     * The command modifier is read from client.targetIsWindows on every call. For example, COPY to
     * a Windows target sends usage 0x06 with bits 2 (ctrl); to any other target it sends bits 8
     * (gui).
     */
    private fun macro(m: WatchInputIntent.Macro) {
        // Per-OS command modifier bits (shift = 1, ctrl = 2, alt = 4, gui = 8).
        // Read once per macro so a reconnect to another OS recomputes.
        val cmd = if (client.targetIsWindows) 2 else 8
        when (m) {
            // Cmd/Ctrl
            WatchInputIntent.Macro.COPY          -> client.sendKey(0x06, cmd)
            WatchInputIntent.Macro.PASTE         -> client.sendKey(0x19, cmd)
            WatchInputIntent.Macro.CUT           -> client.sendKey(0x1B, cmd)
            WatchInputIntent.Macro.UNDO          -> client.sendKey(0x1D, cmd)
            // OR-ing in 1 adds shift to the command modifier: 3 (ctrl+shift) on Windows, 9
            // (gui+shift) elsewhere, with the same usage as UNDO.
            WatchInputIntent.Macro.REDO          -> client.sendKey(0x1D, cmd or 1)
            WatchInputIntent.Macro.SELECT_ALL    -> client.sendKey(0x04, cmd)
            WatchInputIntent.Macro.SAVE          -> client.sendKey(0x16, cmd)
            WatchInputIntent.Macro.NEW_TAB       -> client.sendKey(0x17, cmd)
            WatchInputIntent.Macro.CLOSE_TAB     -> client.sendKey(0x1A, cmd)
            // As with REDO, this is CLOSE_TAB's usage with shift added to the command modifier.
            WatchInputIntent.Macro.CLOSE_WINDOW  -> client.sendKey(0x1A, cmd or 1)
            // Mac ⌘Q; Win equivalent is Alt+F4.
            WatchInputIntent.Macro.QUIT_APP      -> if (client.targetIsWindows)
                // The two OSes get different usages as well as different modifiers: alt (4) on
                // Windows, gui (8) elsewhere.
                client.sendKey(0x3D, 4) else client.sendKey(0x14, 8)
            // These three do not follow cmd. They use fixed bits on usage 0x2B, the same usage
            // TAB_KEY sends: 2 (ctrl) for next tab, 3 (ctrl+shift) for previous tab and 4 (alt)
            // for alt-tab.
            WatchInputIntent.Macro.NEXT_TAB      -> client.sendKey(0x2B, 2)
            WatchInputIntent.Macro.PREV_TAB      -> client.sendKey(0x2B, 3)
            WatchInputIntent.Macro.ALT_TAB       -> client.sendKey(0x2B, 4)
            WatchInputIntent.Macro.REFRESH       -> client.sendKey(0x15, cmd)
            WatchInputIntent.Macro.ZOOM_IN       -> client.sendKey(0x2E, cmd)
            WatchInputIntent.Macro.ZOOM_OUT      -> client.sendKey(0x2D, cmd)
            WatchInputIntent.Macro.ZOOM_RESET    -> client.sendKey(0x27, cmd)
            // BACK and FORWARD are the browser's: Alt (4) on Windows, where Ctrl would jump a word,
            // gui (8) elsewhere; the unmodified usages are ARROW_LEFT and ARROW_RIGHT below.
            WatchInputIntent.Macro.BACK          -> client.sendKey(0x50, if (client.targetIsWindows) 4 else cmd)
            WatchInputIntent.Macro.FORWARD       -> client.sendKey(0x4F, if (client.targetIsWindows) 4 else cmd)
            // Mac Spotlight = ⌘Space; Win = Win+R.
            WatchInputIntent.Macro.SPOTLIGHT     -> if (client.targetIsWindows)
                // Both OSes use the gui bit (8). The Windows branch sends 0x15, the same usage
                // REFRESH sends.
                client.sendKey(0x15, 8) else client.sendKey(0x2C, 8)
            // Not handled from the watch.
            WatchInputIntent.Macro.LAUNCHPAD           -> Unit
            WatchInputIntent.Macro.MISSION_CONTROL     -> Unit
            WatchInputIntent.Macro.APP_EXPOSE          -> Unit
            WatchInputIntent.Macro.SHOW_DESKTOP        -> Unit
            WatchInputIntent.Macro.NOTIFICATION_CENTER -> Unit
            WatchInputIntent.Macro.SPACE_NEXT          -> Unit
            WatchInputIntent.Macro.SPACE_PREV          -> Unit
            WatchInputIntent.Macro.SIGN_OUT            -> Unit
            WatchInputIntent.Macro.BRIGHTNESS_UP       -> Unit
            WatchInputIntent.Macro.BRIGHTNESS_DOWN     -> Unit
            WatchInputIntent.Macro.PLAY_PAUSE          -> Unit
            WatchInputIntent.Macro.NEXT_TRACK          -> Unit
            WatchInputIntent.Macro.PREV_TRACK          -> Unit
            // Sends the Hid.LEFT_GUI usage with no modifier bits, and only to Windows targets; for
            // any other target this branch does nothing.
            WatchInputIntent.Macro.START         -> if (client.targetIsWindows) client.sendKey(Hid.LEFT_GUI, 0) // Win key
            // These use dedicated client calls instead of sendKey. SLEEP_DISPLAY and REST both
            // make the same sendRest(true) call.
            WatchInputIntent.Macro.LOCK          -> client.sendLock()
            WatchInputIntent.Macro.SLEEP_DISPLAY -> client.sendRest(true)
            WatchInputIntent.Macro.REST          -> client.sendRest(true)
            WatchInputIntent.Macro.CTRL_ALT_DEL  -> client.sendCtrlAltDel()
            // Volume and mute usages are sent with no modifier bits on every target OS.
            WatchInputIntent.Macro.VOLUME_UP     -> client.sendKey(0x80, 0)
            WatchInputIntent.Macro.VOLUME_DOWN   -> client.sendKey(0x81, 0)
            WatchInputIntent.Macro.MUTE          -> client.sendKey(0x7F, 0)
            // Escape / enter / tab / delete / arrows.
            WatchInputIntent.Macro.ESCAPE        -> client.sendKey(0x29, 0)
            WatchInputIntent.Macro.ENTER         -> client.sendKey(0x28, 0)
            WatchInputIntent.Macro.TAB_KEY       -> client.sendKey(0x2B, 0)
            WatchInputIntent.Macro.DELETE_KEY    -> client.sendKey(0x2A, 0)
            WatchInputIntent.Macro.ARROW_UP      -> client.sendKey(0x52, 0)
            WatchInputIntent.Macro.ARROW_DOWN    -> client.sendKey(0x51, 0)
            WatchInputIntent.Macro.ARROW_LEFT    -> client.sendKey(0x50, 0)
            WatchInputIntent.Macro.ARROW_RIGHT   -> client.sendKey(0x4F, 0)
        }
    }

    /**
     * Holds the usages of the left modifier keys, used when one of them must be sent as an
     * ordinary key rather than as a modifier bit.
     */
    private object Hid {
        const val LEFT_CTRL = 0xE0
        const val LEFT_SHIFT = 0xE1
        const val LEFT_ALT = 0xE2
        const val LEFT_GUI = 0xE3
    }
}
