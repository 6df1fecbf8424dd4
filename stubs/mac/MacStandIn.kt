// Stand-in for the desktop app on the Mac, a host program that can't be had here. It is a small
// HTTP server on 127.0.0.1 that tests and tries start in-process: POST /<op> with JSON in and out
// and the token from "pair" as a bearer token, as Connection sends them. It works on its own state:
// a one-time pairing code, the project folders it offers, chats in memory, and an agent that runs
// each message as a shell command in the project folder once the user allows it.
package stubs.mac

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MacStandIn(private val code: String, folders: List<File>, private val pageSize: Int = 20) {
    private class Refusal(val status: Int, message: String) : Exception(message)
    private class Project(val id: String, val folder: File) { val chats = mutableListOf<Chat>() }
    private class Chat(val id: String, val project: Project) {
        val messages = mutableListOf<JSONObject>()
        var busy = false
        var tool = ""
        var paused = ""
        var command: String? = null
        var permission: JSONObject? = null
        var process: Process? = null
    }

    private val projects = folders.mapIndexed { index, folder -> Project("p${index + 1}", folder) }
    private val chats = mutableMapOf<String, Chat>()
    private val tokens = mutableSetOf<String>()
    private val answered = mutableMapOf<String, JSONObject>()
    private var spent = false
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                val args = JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                synchronized(this) { 200 to answer(exchange.requestURI.path.trim('/'), args, token) }
            } catch (refusal: Refusal) {
                refusal.status to JSONObject().put("error", refusal.message)
            } catch (failure: Exception) {
                400 to JSONObject().put("error", failure.toString())
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun answer(op: String, args: JSONObject, token: String?): JSONObject {
        if (op == "pair") {
            if (spent || !args.optString("code").equals(code, ignoreCase = true))
                throw Refusal(401, "Код не подошёл или уже использован. Получите новый код на Mac.")
            spent = true
            return JSONObject().put("token", UUID.randomUUID().toString().also(tokens::add))
        }
        if (token !in tokens) throw Refusal(401, "Mac больше не узнаёт это устройство. Подключитесь заново.")
        // A change that was answered already is answered the same way again and not done twice.
        val requestId = args.optString("requestId")
        answered[requestId]?.let { return it }
        val result = when (op) {
            "library" -> JSONObject().put("projects", JSONArray(projects.map { project ->
                JSONObject().put("id", project.id).put("label", project.folder.name).put("chats", JSONArray(project.chats.map {
                    JSONObject().put("id", it.id).put("title", title(it))
                }))
            }))
            "new" -> {
                val project = projects.find { it.id == args.optString("project") } ?: throw Refusal(404, "Нет такого проекта")
                val chat = Chat("c${chats.size + 1}", project)
                project.chats += chat
                chats[chat.id] = chat
                JSONObject().put("id", chat.id)
            }
            "logout" -> JSONObject().also { tokens -= token!! }
            else -> session(op, chats[args.optString("session")] ?: throw Refusal(404, "Нет такого чата"), args)
        }
        if (requestId.isNotEmpty()) answered[requestId] = result
        return result
    }

    private fun session(op: String, chat: Chat, args: JSONObject): JSONObject = when (op) {
        "view" -> {
            val pages = maxOf(1, (chat.messages.size + pageSize - 1) / pageSize)
            val page = if (args.has("page")) args.getInt("page").coerceIn(1, pages) else pages
            JSONObject().put("title", title(chat)).put("provider", "Mac").put("model", "sh")
                .put("busy", chat.busy).put("tool", chat.tool).put("until", 0).put("paused", chat.paused)
                .put("permission", chat.permission).put("pages", pages).put("page", page).put("text", "")
                .put("messages", JSONArray(chat.messages.drop((page - 1) * pageSize).take(pageSize)))
        }
        "send", "steer" -> JSONObject().also {
            chat.messages += message("user", args.getString("text"))
            // A send starts a turn, or resumes the paused one with the same command.
            if (op == "send" && !chat.busy) ask(chat, chat.command.takeIf { chat.paused.isNotEmpty() } ?: args.getString("text"))
        }
        "stop" -> JSONObject().also { if (chat.busy) pause(chat, "Остановлено. Можно продолжить.") }
        "decision" -> JSONObject().also {
            if (chat.permission?.optString("token") != args.optString("token")) throw Refusal(409, "Этот запрос разрешения уже закрыт")
            chat.permission = null
            if (args.optString("value") == "yes") run(chat) else pause(chat, "Пауза: действие отклонено")
        }
        "changes" -> changes(chat.project.folder)
        else -> throw Refusal(404, "Неизвестная операция $op")
    }

    private fun title(chat: Chat) = chat.messages.firstOrNull { it.optString("role") == "user" }?.optString("text")?.take(40) ?: "Пустой чат"

    private fun message(role: String, text: String) = JSONObject().put("role", role).put("text", text)

    private fun ask(chat: Chat, command: String) {
        chat.command = command
        chat.paused = ""
        chat.busy = true
        chat.permission = JSONObject().put("token", UUID.randomUUID().toString()).put("preview", command)
    }

    private fun pause(chat: Chat, line: String) {
        chat.process?.destroy()
        chat.process = null
        chat.permission = null
        chat.busy = false
        chat.tool = ""
        chat.paused = line
    }

    private fun run(chat: Chat) {
        val command = chat.command!!
        chat.tool = "sh"
        chat.messages += message("assistant", "Запускаю: $command").put("tools", JSONArray().put("sh"))
        val process = ProcessBuilder("sh", "-c", command).directory(chat.project.folder).redirectErrorStream(true).start()
        chat.process = process
        thread {
            val output = process.inputStream.bufferedReader().readText()
            val exit = process.waitFor()
            synchronized(this) {
                if (chat.process !== process) return@thread
                chat.process = null
                chat.messages += message("tool", output).put("name", "sh")
                chat.messages += message("assistant", "Команда завершилась с кодом $exit")
                chat.busy = false
                chat.tool = ""
                chat.command = null
            }
        }
    }

    private fun changes(folder: File): JSONObject {
        fun git(vararg args: String): String? {
            val process = ProcessBuilder(listOf("git", *args)).directory(folder)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            return output.takeIf { process.waitFor() == 0 }
        }
        if (git("rev-parse", "--is-inside-work-tree") == null) return JSONObject().put("git", false)
        val files = git("status", "--porcelain").orEmpty().lines().filter(String::isNotBlank)
            .map { JSONObject().put("code", it.take(2).trim()).put("path", it.drop(3)) }
        return JSONObject().put("git", true).put("branch", git("branch", "--show-current").orEmpty().trim())
            .put("files", JSONArray(files)).put("diff", git("diff").orEmpty())
    }
}
