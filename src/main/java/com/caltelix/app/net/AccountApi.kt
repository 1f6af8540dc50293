package com.caltelix.app.net

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Speaks to the account API: sign up or sign in with an account name and a
 * password, and the server answers with the address of the account's relay
 * plus a session token.
 */
object AccountApi {

    /** What the server knows about an account: its relay, and a token. */
    data class Session(
        val account: String,
        val token: String,
        val relayHost: String = "relay.accounts.example",
        val relayPort: Int = 8443,
    )

    /** A human-readable failure, safe to show on the screen. */
    class Failure(message: String) : Exception(message)

    const val DEFAULT_API_HOST = "api.accounts.example"
    const val DEFAULT_API_PORT = 443

    /** The account-server host. */
    var host: String = DEFAULT_API_HOST
    var apiPort: Int = DEFAULT_API_PORT

    val base: String
        get() = if (apiPort == 443) "https://$host" else "https://$host:$apiPort"

    /** Create an account. The code is sent only when it is not empty. */
    suspend fun signUp(account: String, password: String, code: String): Session =
        call("/v1/signup", account, password, code)

    /** Sign in to an existing account. */
    suspend fun signIn(account: String, password: String): Session =
        call("/v1/signin", account, password, "")

    /**
     * Trades a short pairing code for the payload the relay holds for it.
     */
    suspend fun claim(code: String): String = withContext(Dispatchers.IO) {
        val conn = URL("$base/v1/claim").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 20000
        conn.readTimeout = 20000
        conn.doOutput = true
        conn.outputStream.use {
            it.write(JSONObject().put("code", code).toString().toByteArray())
        }
        val status = conn.responseCode
        if (status !in 200..299) {
            val text = errorText(conn, status)
            throw Failure(text.ifEmpty { "That code didn't work." })
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        // A success body that is not JSON still ends as a Failure, so callers only ever catch
        // Failure.
        val json = runCatching { JSONObject(text) }.getOrElse {
            throw Failure("The relay sent something unreadable.")
        }
        val payload = json.optString("payload")
        if (payload.isEmpty()) throw Failure("That code didn't return a machine.")
        payload
    }

    /**
     * How much of a human-facing code must really be typed. Separators are
     * welcome on the screen, but they are not part of the code.
     */
    fun shareCodeLength(s: String): Int =
        s.count { it.isLetterOrDigit() }

    /**
     * Delete the account from the account server. The token names the
     * account.
     */
    suspend fun deleteAccount(token: String) = withContext(Dispatchers.IO) {
        val conn = URL("$base/v1/account/delete").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.doOutput = true
        // The body is an empty JSON object because the bearer token alone names the account.
        conn.outputStream.use { it.write("{}".toByteArray()) }
        val status = conn.responseCode
        if (status !in 200..299) {
            throw Failure(errorText(conn, status))
        }
    }

    private suspend fun call(
        path: String,
        account: String,
        password: String,
        code: String,
    ): Session = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("account", canonical(account))
            put("password", password)
            // An empty code leaves the key out altogether, so sign-in never sends a code field.
            if (code.isNotEmpty()) put("code", code)
        }.toString()

        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }

        val status = conn.responseCode
        if (status !in 200..299) {
            throw Failure(errorText(conn, status))
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val json = runCatching { JSONObject(text) }.getOrElse {
            throw Failure("The relay sent something unreadable.")
        }
        val token = json.optString("token")
        // A success response without a token is treated as a failed call.
        if (token.isEmpty()) throw Failure("The relay did not return a token.")
        // A missing or unreadable relay falls back to the same host and port as the Session
        // defaults.
        val relay = RelayIdentity.parseAddr(json.optString("relay"))
            ?: ("relay.accounts.example" to 8443)
        Session(json.optString("account").ifEmpty { canonical(account) }, token, relay.first, relay.second)
    }

    /**
     * " Alice " and "alice" become the same account. This form is sent to the server, and it is
     * kept when the server's answer names no account.
     */
    private fun canonical(account: String) = account.trim().lowercase()

    /**
     * Pull the server's human sentence out of an error response, or fall
     * back to a default for the status.
     */
    private fun errorText(conn: HttpURLConnection, status: Int): String {
        // The error stream can be null or fail to read. Either way the message falls back to the
        // default for the status.
        val body = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() } }
            .getOrNull()
        // If the body is not JSON or has no "error" field, the result is null or empty, and the
        // status default is used.
        val msg = body?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
        if (!msg.isNullOrEmpty()) return msg
        return when (status) {
            401, 403 -> "That account name or password is not right."
            409 -> "That account name is taken."
            else -> "The relay could not be reached (HTTP $status)."
        }
    }
}
