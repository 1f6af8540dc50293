package com.caltelix.link

/**
 * What the *watch* asks the phone to do, whichever way it arrived. Transport-free,
 * so the same intent type can flow over any link.
 */
sealed interface WatchInputIntent {
    /**
     * Sealed, so every exhaustive when over an intent must handle a subtype added here. Data
     * classes compare by value, so two Move(1.0, 2.0) intents are equal.
     */
    data class Move(val dx: Double, val dy: Double) : WatchInputIntent
    data class MoveTo(val nx: Double, val ny: Double) : WatchInputIntent
    /**
     * No range checks are made; any button and count, including zero or negative, are kept as
     * given.
     */
    data class Click(val button: Int, val count: Int) : WatchInputIntent
    data class ButtonDown(val button: Int) : WatchInputIntent
    data class ButtonUp(val button: Int) : WatchInputIntent
    data class Key(val usage: Long, val modifiers: Int) : WatchInputIntent
    data class SetKey(val usage: Long, val down: Boolean) : WatchInputIntent
    data class Scroll(val dx: Double, val dy: Double) : WatchInputIntent
    data class Text(val value: String) : WatchInputIntent
    data class MacroIntent(val macro: Macro) : WatchInputIntent
    data class Preview(val on: Boolean) : WatchInputIntent
    data class PreviewRegion(val x: Double, val y: Double, val w: Double, val h: Double) : WatchInputIntent

    /**
     * Named actions the watch only ASKS for; the phone owns the bindings and
     * executes them.
     */
    enum class Macro {
        /**
         * A new constant breaks exhaustive when expressions over Macro, and reordering changes
         * each ordinal and the order of values().
         */
        MISSION_CONTROL,
        APP_EXPOSE,
        LAUNCHPAD,
        SPOTLIGHT,
        SHOW_DESKTOP,
        NOTIFICATION_CENTER,
        SPACE_NEXT,
        SPACE_PREV,
        ALT_TAB,

        START,
        LOCK,
        SLEEP_DISPLAY,
        VOLUME_UP,
        VOLUME_DOWN,
        MUTE,
        BRIGHTNESS_UP,
        BRIGHTNESS_DOWN,
        COPY,                 // edit
        PASTE,
        CUT,
        UNDO,
        REDO,
        SELECT_ALL,
        SAVE,
        CLOSE_WINDOW,         // windows
        QUIT_APP,
        NEW_TAB,              // browser
        CLOSE_TAB,
        NEXT_TAB,
        PREV_TAB,
        BACK,
        FORWARD,
        REFRESH,
        ZOOM_IN,
        ZOOM_OUT,
        ZOOM_RESET,
        PLAY_PAUSE,           // media
        NEXT_TRACK,
        PREV_TRACK,
        REST,
        CTRL_ALT_DEL,
        SIGN_OUT,
        ESCAPE,
        ENTER,
        TAB_KEY,
        DELETE_KEY,
        ARROW_UP,
        ARROW_DOWN,
        ARROW_LEFT,
        ARROW_RIGHT,
    }
}
