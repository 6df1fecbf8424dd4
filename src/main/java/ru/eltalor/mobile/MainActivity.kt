/*
 * Builds its whole interface in code inside one vertical column and switches between three
 * screens: pairing with the host, a library of projects and chats, and a single chat. Every remote
 * call goes through request, which runs it on one background thread and applies the result on the
 * UI thread only if prepare has not rebuilt the screen in the meantime. change wraps request for
 * mutating calls and attaches a request id stored in preferences, so a repeated identical change
 * reuses its id. While the activity is in the foreground, a loop polls the open chat every 2.5
 * seconds. A QR scan in progress survives configuration changes as the non-configuration instance
 * and is observed again in onStart.
 */
package ru.eltalor.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Keeps the device name typed when the scan started together with its task, so a recreated
     * activity can still use the result and refill the name.
     */
    private data class PendingScan(val task: Task<Barcode>, val deviceName: String)

    private lateinit var service: Connection
    private lateinit var root: LinearLayout
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var editor: EditText
    private lateinit var send: Button
    private lateinit var controls: LinearLayout
    /**
     * With a single thread, calls run strictly one after another in the order they were queued and
     * never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val timer = Handler(Looper.getMainLooper())
    private val drafts = mutableMapOf<String, String>()
    /**
     * Incremented by prepare; request compares it against the value captured at submission to
     * discard results meant for an old screen.
     */
    private var version = 0
    /**
     * An empty string means no chat is open; onSaveInstanceState persists it and onCreate reads it
     * back to pick the screen.
     */
    private var session = ""
    /**
     * Stops a poll from starting while another view request is still in flight; prepare and any
     * failed request reset it.
     */
    private var reading = false
    /**
     * Blocks duplicate pairing, send and new-chat actions until the current one finishes; prepare
     * and any failed request clear it.
     */
    private var sending = false
    /**
     * Key of the last rendered chat page, so a poll that returns identical content skips
     * rebuilding the message list.
     */
    private var lastMessages = ""
    /**
     * Last view response; sendText reads its busy flag to choose between steering and sending.
     */
    private var latest = JSONObject()
    private var foreground = false
    private var pendingScan: PendingScan? = null
    /**
     * Null means the newest page, which the server picks; a number pins an older page.
     */
    private var page: Int? = null

    /**
     * Skips the fetch while a read is running so polls never stack, and reschedules itself only
     * while in the foreground; onPause removes any pending run.
     */
    private val interval = object : Runnable { override fun run() {
        if (foreground && session.isNotEmpty() && !reading) refreshChat()
        if (foreground) timer.postDelayed(this, 2500)
    } }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        service = Connection(this)
        root = column().apply {
            setBackgroundColor(Color.rgb(22, 21, 27))
            // Pads the column by the system bar heights plus fixed margins and returns the insets
            // unchanged.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    dp(14),
                    insets.systemWindowInsetTop + dp(9),
                    dp(14),
                    insets.systemWindowInsetBottom + dp(8),
                )
                insets
            }
        }
        setContentView(root)
        session = saved?.getString("session").orEmpty()
        // A scan task retained across a configuration change comes back here; onStart re-attaches
        // its listener.
        pendingScan = lastNonConfigurationInstance as? PendingScan
        // Unpaired shows the pairing form, prefilled from any incoming link and the scan's device
        // name; paired with no session opens the library; otherwise the saved chat reopens with
        // its draft.
        if (!service.paired()) {
            val code = consumePairingLink(intent)
            login(code, pendingScan?.deviceName ?: Build.MODEL)
            // The scanning flag is set but no task was retained, which means the process was
            // recreated and the scan result is lost; login has already created status, so the text
            // shows.
            if (pendingScan == null && saved?.getBoolean("scanning") == true)
                status.text = "Сканирование прервалось. Отсканируйте код ещё раз."
        }
        else if (session.isEmpty()) library()
        else {
            drafts[session] = saved?.getString("draft").orEmpty()
            chat(session)
        }
    }

    /**
     * Accepts only a link that matches the whole pattern and returns the code part, which is three
     * six-digit hex groups joined by hyphens, in upper case; for example, a fragment of
     * pair=a1b2c3-d4e5f6-0a1b2c yields A1B2C3-D4E5F6-0A1B2C. Any other text, including null, gives
     * null.
     */
    private fun pairingCode(link: String?): String? =
        Regex("""https://link\.pairing\.example/connect#pair=([A-Fa-f0-9]{6}(?:-[A-Fa-f0-9]{6}){2})""")
            .matchEntire(link.orEmpty())?.groupValues?.get(1)?.uppercase()

    private fun consumePairingLink(incoming: Intent?): String? {
        if (incoming?.action != Intent.ACTION_VIEW) return null
        val code = pairingCode(incoming.dataString)
        // Replaces the launch intent with a plain one so a later recreation does not read the same
        // link again; this happens even when the link does not match.
        intent = Intent(this, MainActivity::class.java)
        return code
    }

    override fun onNewIntent(incoming: Intent) {
        super.onNewIntent(incoming)
        // A link is ignored once paired or while a pairing request is running; otherwise it drops
        // any pending scan so the identity check in observeScan discards that scan's result.
        val code = consumePairingLink(incoming) ?: return
        if (!service.paired() && !sending) {
            pendingScan = null
            login(code)
        }
    }

    override fun onRetainNonConfigurationInstance(): Any? = pendingScan

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("session", session)
        out.putBoolean("scanning", pendingScan != null)
        // The editor exists only on the chat screen, so the draft is saved only when a session is
        // open.
        if (session.isNotEmpty()) out.putString("draft", editor.text.toString())
    }

    override fun onStart() {
        super.onStart()
        observeScan()
    }

    private fun observeScan() {
        val current = pendingScan ?: return
        // The listener is scoped to the activity and is removed when it stops, which is why
        // onStart attaches it again.
        current.task.addOnCompleteListener(this) { result ->
            if (pendingScan !== current) return@addOnCompleteListener
            pendingScan = null
            // A finished or running pairing wins over a late scan result.
            if (service.paired() || sending) return@addOnCompleteListener
            when {
                result.isCanceled -> status.text = "Сканирование отменено. Можно повторить или ввести код вручную."
                !result.isSuccessful -> status.text = "Не удалось открыть сканер. Повторите или введите код с Mac."
                else -> {
                    val code = pairingCode(result.result.rawValue)
                    if (code == null) status.text = "Этот QR-код не подходит. Получите код в настройках Direct Code на Mac."
                    else login(code, current.deviceName, auto = true)
                }
            }
        }
    }

    override fun onResume() { super.onResume(); foreground = true; timer.post(interval) }
    override fun onPause() { foreground = false; timer.removeCallbacks(interval); super.onPause() }
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }
    /**
     * Inside a chat, Back keeps the draft and returns to the library instead of closing the
     * activity.
     */
    @Suppress("DEPRECATION") override fun onBackPressed() {
        if (session.isNotEmpty()) { drafts[session] = editor.text.toString(); library() }
        else super.onBackPressed()
    }

    private fun login(
        prefill: String? = null,
        deviceName: String = Build.MODEL,
        auto: Boolean = false,
    ) {
        // Returning to pairing forgets the open chat and every stored draft.
        session = ""
        drafts.clear()
        prepare("Подключиться к Mac")
        root.addView(label("В Direct Code откройте «Настройки» → «Веб и Android» и получите одноразовый код."))
        val name = EditText(this).apply {
            hint = "Имя устройства"
            setSingleLine()
            // A longer name is cut to 60 characters.
            setText(deviceName.take(60))
        }
        val code = EditText(this).apply {
            hint = "Код с Mac"
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        root.addView(name)
        root.addView(code)
        if (prefill != null) {
            code.setText(prefill)
            status.text = "Код получен. Нажмите «Подключить»."
        }
        root.addView(button("Сканировать QR-код") {
            // Only one scan at a time, and none while pairing is in progress.
            if (sending || pendingScan != null) return@button
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom().build()
            pendingScan = PendingScan(
                GmsBarcodeScanning.getClient(this, options).startScan(),
                name.text.toString(),
            )
            status.text = "Ожидание QR-кода…"
            observeScan()
        })
        root.addView(button("Подключить") { connect(code, name) })
        if (auto) connect(code, name)
    }

    private fun connect(code: EditText, name: EditText) {
        // The sending flag set below is cleared by prepare when library opens on success, or by
        // request's failure handler.
        if (sending) return
        if (code.text.isBlank() || name.text.isBlank()) {
            status.text = "Введите имя и код с Mac"
            return
        }
        sending = true
        status.text = "Подключение к Mac…"
        request("pair", data("code" to code.text.toString(), "label" to name.text.toString())) { library() }
    }

    private fun library() {
        // Leaving the pairing flow cancels interest in any scan still running.
        pendingScan = null
        session = ""
        prepare("Проекты")
        root.addView(horizontal().apply {
            addView(button("Мои среды") {
                startActivity(Intent(this@MainActivity, AccountActivity::class.java))
            })
            addView(button("Обновить") { library() })
            // After logout succeeds, the pairing form is shown again.
            addView(button("Выйти") { request("logout") { login() } })
        })
        content()
        request("library") { result ->
            val projects = result.optJSONArray("projects").items()
            status.text = if (projects.isEmpty()) "Выберите доступные проекты на Mac." else "Mac на связи"
            projects.forEach { project ->
                list.addView(label(project.getString("label"), 20f))
                project.optJSONArray("chats").items().forEach { item ->
                    list.addView(button(item.getString("title")) { chat(item.getString("id")) }
                        .apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                }
                list.addView(button("Новый чат") {
                    // Guards against creating two chats on a double tap; change reuses the stored
                    // id if the same creation is retried.
                    if (!sending) {
                        sending = true
                        change("new", data("project" to project.getString("id"))) { item ->
                            chat(item.getString("id"))
                        }
                    }
                })
            }
        }
    }

    private fun chat(id: String) {
        session = id
        // Paging and the render key are reset so the first poll for this chat always draws.
        page = null
        lastMessages = ""
        latest = JSONObject()
        prepare("Чат")
        root.addView(horizontal().apply {
            addView(button("Проекты") { drafts[id] = editor.text.toString(); library() })
            addView(button("Изменения") { request("changes", data("session" to session)) { info ->
                val files = info.optJSONArray("files").items().joinToString("\n") {
                    "${it.optString("code")} ${it.optString("path")}"
                }
                // For a Git folder, joins the branch, one line per file as "code path", and the
                // diff, dropping blank parts; if all are blank, the dialog says there are no
                // changes.
                val text = if (info.optBoolean("git"))
                    listOf(info.optString("branch"), files, info.optString("diff")).filter(String::isNotBlank).joinToString("\n")
                else "Папка без Git"
                showText("Изменения проекта", text.ifBlank { "Нет изменений" })
            } })
        })
        content()
        controls = horizontal()
        root.addView(controls)
        editor = EditText(this).apply {
            hint = "Сообщение"
            maxLines = 4
            setText(drafts[id].orEmpty())
        }
        root.addView(editor)
        send = button("Отправить") { sendText(editor.text.toString(), false) }
        root.addView(send)
        // Loads at once instead of waiting for the next timer tick.
        refreshChat()
    }

    private fun sendText(value: String, resume: Boolean) {
        if (sending || value.isBlank()) return
        sending = true; send.isEnabled = false
        // While the agent is busy, an ordinary message becomes a steer; the resume path from the
        // continue button always sends.
        val action = if (latest.optBoolean("busy") && !resume) "steer" else "send"
        change(action, data("session" to session, "text" to value)) {
            // Clears the editor only if its text is unchanged, so anything typed while sending is
            // kept.
            if (editor.text.toString() == value) editor.setText("")
            sending = false; send.isEnabled = true; refreshChat()
        }
    }

    private fun showText(name: String, text: String) {
        val body = label(text).apply {
            setTextIsSelectable(true)
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        AlertDialog.Builder(this).setTitle(name).setView(ScrollView(this).apply { addView(body) })
            .setPositiveButton("Закрыть", null).show()
    }

    private fun refreshChat() {
        // The page is captured before the call; data leaves it out when null, so the server
        // returns its default page.
        if (reading || session.isEmpty()) return
        reading = true
        val currentPage = page
        request("view", data("session" to session, "page" to currentPage)) { result ->
            reading = false
            // If the user switched pages while this response was loading, it is thrown away and
            // the new page is fetched.
            if (currentPage != page) { refreshChat(); return@request }
            latest = result
            val busy = result.optBoolean("busy")
            val permission = result.optJSONObject("permission")
            title.text = result.optString("title")
            send.text = if (busy) "Уточнить" else "Отправить"
            // Priority order: a pending permission, then a wait time when until is positive, then
            // the running tool or a thinking note when busy, else the server's paused text.
            val activity = when {
                permission != null -> "Нужно разрешение"
                result.optLong("until") > 0 -> "Ожидание до ${DateFormat.getTimeInstance().format(Date(result.getLong("until")))}"
                busy -> if (result.optString("tool").isBlank()) "Думаю…" else "Выполняется ${result.optString("tool")}"
                else -> result.optString("paused")
            }
            status.text = listOf("${result.optString("provider")} · ${result.optString("model")}", activity)
                .filter(String::isNotBlank).joinToString("\n")
            controls.removeAllViews()
            if (busy) controls.addView(button("Остановить") { change("stop", data("session" to session)) { refreshChat() } })
            // Offered when idle but an activity line remains, such as a paused or waiting state.
            if (!busy && activity.isNotBlank()) controls.addView(button("Продолжить задачу") {
                sendText("Продолжи с сохранённого шага, учитывая выполненные действия.", true)
            })
            permission?.let { item ->
                controls.addView(button("Разрешение") {
                    AlertDialog.Builder(this).setTitle("Действие агента").setMessage(item.getString("preview"))
                        .setPositiveButton("Разрешить один раз") { _, _ -> decision(item, "yes") }
                        .setNegativeButton("Отклонить") { _, _ -> decision(item, "no") }.show()
                })
            }
            val messages = result.getJSONArray("messages")
            val pageCount = result.getInt("pages")
            val activePage = result.getInt("page")
            // The key combines page number, messages JSON and trailing text; any change in them
            // forces a redraw.
            val render = "$activePage$messages${result.optString("text")}"
            if (render == lastMessages) return@request
            // Scrolls only on the first render, or when the view was already at the bottom, so
            // reading older lines is not interrupted.
            val shouldScroll = lastMessages.isEmpty() || !scroll.canScrollVertically(1)
            lastMessages = render
            list.removeAllViews()
            if (pageCount > 1) list.addView(horizontal().apply {
                addView(label("$activePage / $pageCount  "))
                listOf("Раньше" to activePage - 1, "Позже" to activePage + 1).forEach { (name, target) ->
                    if (target in 1..pageCount) addView(button(name) {
                        // Moving to the last page stores null so polling follows new messages; for
                        // example, with 3 pages on page 2, Later stores null and Earlier stores 1.
                        page = target.takeIf { it != pageCount }; refreshChat()
                    })
                }
            })
            // Tool output, and the text of messages that carry tools, is buffered and collapsed
            // into one button placed just before the next ordinary message.
            val tools = mutableListOf<String>()
            fun showTools() {
                if (tools.isEmpty()) return
                val items = tools.toList(); tools.clear()
                list.addView(button("Ход работы · ${items.size}") {
                    showText("Ход работы", items.joinToString("\n\n"))
                })
            }
            messages.items().forEach { message ->
                val role = message.optString("role")
                val text = message.optString("text")
                when {
                    role == "tool" -> tools += "${message.optString("name")}\n$text"
                    (message.optJSONArray("tools")?.length() ?: 0) > 0 -> {
                        if (text.isNotBlank()) tools += text
                    }
                    else -> {
                        showTools()
                        list.addView(label(text).apply {
                            setTextIsSelectable(true)
                            if (role == "user") {
                                setPadding(dp(10), dp(7), dp(10), dp(7))
                                setBackgroundColor(Color.rgb(52, 45, 62))
                            }
                        })
                    }
                }
            }
            // Flushes tool entries that trail the last ordinary message.
            showTools()
            if (result.optString("text").isNotEmpty()) list.addView(label(result.optString("text")))
            if (shouldScroll) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    private fun decision(permission: JSONObject, value: String) {
        // The stored token identifies which permission request the yes or no answers.
        change("decision", data("session" to session, "token" to permission.getString("token"), "value" to value)) { refreshChat() }
    }

    /**
     * Results are dropped if the activity is destroyed or prepare() has rebuilt the screen since
     * the call began, because version no longer matches; settled still runs on success. One
     * single-thread worker runs calls in the order they were queued.
     */
    private fun request(op: String, args: JSONObject = data(), settled: () -> Unit = {}, done: (JSONObject) -> Unit) {
        val current = version
        worker.execute {
            val result = runCatching { service.call(op, args) }
            runOnUiThread {
                // settled runs before the staleness check, so the outbox is cleared even after the
                // screen that sent the change has gone.
                if (result.isSuccess) settled()
                if (isDestroyed || current != version) return@runOnUiThread
                result.onSuccess(done)
                result.onFailure {
                    // A failure frees both guards; send exists only after a chat screen has been
                    // built, hence the initialization check.
                    reading = false; sending = false; if (session.isNotEmpty() && ::send.isInitialized) send.isEnabled = true
                    // An unauthorized reply to anything except pairing returns to the pairing
                    // form, and the error text is then shown on it.
                    if (it is ServiceError && it.status == 401 && op != "pair") login()
                    status.text = it.message ?: "Нет связи с Mac"
                }
            }
        }
    }

    private fun change(op: String, args: JSONObject, done: (JSONObject) -> Unit) {
        // One slot holds the id of the latest change; starting a different change overwrites it.
        val preferences = getSharedPreferences("outbox", MODE_PRIVATE)
        // The same change keeps its stored request id until it succeeds.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("$op$args".toByteArray()).joinToString("") { "%02x".format(it) }
        // The stored id is reused only when op and args hash to the same fingerprint, which is
        // taken before requestId is added to args.
        val saved = preferences.getString("id", null).takeIf {
            preferences.getString("fingerprint", null) == fingerprint
        }
        val id = saved ?: UUID.randomUUID().toString()
        // commit writes synchronously, so the id is stored before the request is queued.
        preferences.edit()
            .putString("id", id)
            .putString("fingerprint", fingerprint)
            .commit()
        request(op, args.put("requestId", id), {
            // The slot is cleared only if no newer change has replaced this id while the request
            // was running, also when the screen that sent it is gone.
            if (preferences.getString("id", null) == id) {
                preferences.edit().clear().apply()
            }
        }, done)
    }

    /**
     * Raising version makes every in-flight result stale; title and status are recreated because
     * later code writes into these fresh views.
     */
    private fun prepare(heading: String) {
        version += 1
        root.removeAllViews()
        reading = false
        sending = false
        title = label(heading, 23f)
        root.addView(title)
        status = label("", 14f)
        root.addView(status)
    }

    private fun content() {
        list = column()
        scroll = ScrollView(this).apply { addView(list) }
        // Zero height with weight 1 lets the scroll area fill whatever height the other rows
        // leave.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(Color.rgb(235, 232, 241)); setPadding(0, dp(3), 0, dp(3))
    }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun horizontal() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    private fun button(text: String, act: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; minHeight = dp(42); setOnClickListener { act() }
    }
    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun JSONArray?.items(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
    /**
     * Null values are left out, so an unset page is never sent.
     */
    private fun data(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
        pairs.forEach { (name, value) -> if (value != null) put(name, value) }
    }
    /**
     * Converts dp to pixels, truncating; for example, at density 2.75, 14 dp becomes 38 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
