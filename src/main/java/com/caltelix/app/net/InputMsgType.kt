package com.caltelix.app.net

/** INPUT_BATCH msg_type. */
object InputMsgType {
    /**
     * Message type byte for INPUT_BATCH, the only one defined here.
     */
    const val BATCH = 0x01
}
