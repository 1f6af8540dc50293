/*
 * Named auth_mode codes: KEYPAIR is 1 and PSK is 2.
 */
package com.caltelix.app.net

object AuthMode {
    const val KEYPAIR = 1
    const val PSK = 2
}
