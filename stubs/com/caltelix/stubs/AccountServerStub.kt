// Stand-in for the account server: HTTPS on 127.0.0.1 with a certificate for "localhost"; sign-up,
// sign-in, share-code claims and account deletion, with accounts, salted password hashes and
// tokens held in memory.
package com.caltelix.stubs

import com.caltelix.app.net.AccountApi
import com.caltelix.app.net.rng
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

class AccountServerStub(val signupCode: String = "WELCOME") : AutoCloseable {
    private class Account(val salt: ByteArray, val hash: ByteArray)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>() // token -> account
    private val shares = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(localhostTls())
        createContext("/v1/") { ex -> ex.use { answer(it) } }
    }
    val port: Int = server.address.port
    @Volatile var relayAddr = "localhost:8443"

    fun start(): AccountServerStub = apply { server.start() }

    fun pointAppHere() {
        AccountApi.host = "localhost"
        AccountApi.apiPort = port
    }

    fun addShareCode(code: String, payload: String) { shares[code] = payload }

    fun hasAccount(name: String) = accounts.containsKey(name)

    fun createAccount(name: String, password: String): String {
        val salt = ByteArray(16).also { rng.nextBytes(it) }
        accounts[name] = Account(salt, hash(password, salt))
        return newToken(name)
    }

    /** The account a token was issued to (the relay checks REGISTER v2 with it). */
    fun accountFor(token: String): String? = tokens[token]

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrElse { JSONObject() }
        val name = body.optString("account")
        val password = body.optString("password")
        val (status, json) = when (ex.requestURI.path) {
            "/v1/signup" -> when {
                body.optString("code") != signupCode -> fail(403, "That signup code isn't valid.")
                name.isEmpty() || password.isEmpty() -> fail(400, "Choose an account name and a password.")
                accounts.containsKey(name) -> fail(409, "That account name is taken.")
                else -> signedIn(name, createAccount(name, password))
            }
            "/v1/signin" -> {
                val a = accounts[name]
                if (a != null && MessageDigest.isEqual(a.hash, hash(password, a.salt))) signedIn(name, newToken(name))
                else fail(401, "That account name or password is not right.")
            }
            "/v1/claim" -> shares[body.optString("code")]?.let { 200 to JSONObject().put("payload", it) }
                ?: fail(404, "That code isn't known. Check it and try again.")
            "/v1/account/delete" -> {
                val gone = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                if (gone == null) fail(401, "You're not signed in.")
                else {
                    accounts.remove(gone)
                    tokens.values.removeAll { it == gone }
                    200 to JSONObject()
                }
            }
            else -> fail(404, "There's nothing here.")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun signedIn(name: String, token: String) =
        200 to JSONObject().put("account", name).put("token", token).put("relay", relayAddr)

    private fun fail(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun newToken(name: String): String {
        val t = ByteArray(24).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = name
        return t
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
}
