package ru.eltalor.mobile

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** An error answer from the Mac: its HTTP status and its own message. A null message means no answer at all. */
class ServiceError(val status: Int, message: String?) : Exception(message)

/**
 * The link to the Mac. Each op is one POST of its args as JSON to "<address>/<op>", with the
 * token from "pair" sent as a bearer token. The token is kept in preferences so pairing
 * survives process death. "address" in the same preferences points the app at another Mac
 * relay, such as a stand-in on this machine.
 */
class Connection(context: Context) {
    private val preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE)

    fun paired() = preferences.getString("token", null) != null

    /** Runs on the worker thread. */
    fun call(op: String, args: JSONObject): JSONObject {
        val address = preferences.getString("address", null) ?: "https://service.example/mac"
        val answer: JSONObject
        val status: Int
        try {
            val link = URL("$address/$op").openConnection() as HttpURLConnection
            link.connectTimeout = 15000
            link.readTimeout = 30000
            link.requestMethod = "POST"
            link.doOutput = true
            link.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            preferences.getString("token", null)?.let { link.setRequestProperty("Authorization", "Bearer $it") }
            link.outputStream.use { it.write(args.toString().toByteArray()) }
            status = link.responseCode
            val body = (if (status < 400) link.inputStream else link.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            answer = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            link.disconnect()
        } catch (_: IOException) {
            throw ServiceError(0, null)
        }
        if (status == 401) preferences.edit().remove("token").commit()
        if (status >= 400) throw ServiceError(status, answer.optString("error").ifBlank { null })
        if (op == "pair") preferences.edit().putString("token", answer.getString("token")).commit()
        if (op == "logout") preferences.edit().remove("token").commit()
        return answer
    }
}
