/*
 * Runs MainActivity end to end under Robolectric against the HTTP server of MacStandIn, which
 * Connection reaches through the "address" preference. Before each test a git folder "shop" on
 * branch main and a plain folder "notes" are offered as projects p1 and p2, with three messages to
 * a page, and the server is stopped after the test. The screen is driven the way a user would:
 * Russian button texts and field hints, with until waiting out worker-thread answers. Some tests
 * call Connection directly to change the Mac's state behind the screen's back and then check that
 * the screen catches up.
 */
package ru.eltalor.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.mac.MacStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * TemporaryFolder deletes these folders after each test.
     */
    @get:Rule val folders = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var project: File
    private lateinit var mac: MacStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private val screen get() = controller.get()

    @Before fun startMac() {
        project = folders.newFolder("shop")
        // "-b main" fixes the branch name that projectChanges expects, whatever git's default is.
        git(project, "init", "-q", "-b", "main")
        macWith(listOf(project, folders.newFolder("notes")))
    }

    @After fun stopMac() = mac.stop()

    /**
     * Replaces mac without stopping the old server, so callers stop it first. The commit is
     * synchronous, so the next Connection call already sees the new address.
     */
    private fun macWith(projects: List<File>) {
        // A page size of 3 lets a few messages reach a second and a third page.
        mac = MacStandIn(CODE, projects, pageSize = 3).start()
        app.getSharedPreferences("connection", 0).edit().putString("address", mac.address).commit()
    }

    /**
     * Uses the manifest's launcher intent unless another is given, after checking that it resolves
     * to MainActivity.
     */
    private fun launch(intent: Intent? = null) {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component?.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup()
    }

    /**
     * Pairs by typing CODE and waits for the status text; emptyProjectList expects a different
     * text.
     */
    private fun paired(status: String = "Mac на связи") {
        launch()
        screen.type("Код с Mac", CODE)
        screen.tap("Подключить")
        until { screen.has(status) }
    }

    @Test fun pairByTyping() {
        launch()
        assertEquals(0x7f040013, app.applicationInfo.icon)
        assertEquals("direct_code", app.resources.getResourceEntryName(R.drawable.direct_code))
        // An empty code is refused on the phone: the hint shows with no wait for the Mac.
        screen.type("Код с Mac", "")
        screen.tap("Подключить")
        assertTrue(screen.has("Введите имя и код с Mac"))
        // A wrong code makes the Mac answer 401, and its error text shows while the pairing form
        // stays.
        screen.type("Код с Mac", "AAAAAA-BBBBBB-CCCCCC")
        screen.tap("Подключить")
        until { screen.has("Код не подошёл") }
        assertTrue(screen.has("Подключиться к Mac"))
        screen.type("Имя устройства", "Телефон")
        // The lowercase code is accepted because the Mac compares ignoring case; this spends the
        // code.
        screen.type("Код с Mac", CODE.lowercase())
        screen.tap("Подключить")
        until { screen.has("Mac на связи") }
        assertTrue(screen.has("shop") && screen.has("notes"))
    }

    @Test fun pairFromLink() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest routes a browsable VIEW of LINK to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        launch(link)
        // The code from the link's fragment is filled in upper case.
        assertEquals(CODE, screen.field("Код с Mac").text.toString())
        // A link one character short leaves the field empty.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(LINK.dropLast(1))))
        assertEquals("", screen.field("Код с Mac").text.toString())
        // A link arriving while the activity runs fills the code and says so.
        controller.newIntent(link)
        assertTrue(screen.has("Код получен"))
        screen.tap("Подключить")
        until { screen.has("Mac на связи") }
    }

    @Test fun pairByScanning() {
        launch()
        // Each scanner outcome in turn: cancel, failure, a foreign QR code, then LINK, where only
        // the last one pairs.
        for ((finish, message) in listOf<Pair<(GmsBarcodeScanning.Scan) -> Unit, String>>(
            { scan: GmsBarcodeScanning.Scan -> scan.cancel() } to "Сканирование отменено",
            { scan: GmsBarcodeScanning.Scan -> scan.fail("камера занята") } to "Не удалось открыть сканер",
            { scan: GmsBarcodeScanning.Scan -> scan.scanned("https://example.org/") } to "Этот QR-код не подходит",
            { scan: GmsBarcodeScanning.Scan -> scan.scanned(LINK) } to "Mac на связи",
        )) {
            screen.tap("Сканировать QR-код")
            assertTrue(screen.has("Ожидание QR-кода"))
            // GmsBarcodeScanning.open holds the scan that the tap just started.
            finish(GmsBarcodeScanning.open!!)
            until { screen.has(message) }
        }
    }

    @Test fun projectList() {
        paired()
        assertTrue(screen.has("shop") && screen.has("notes") && !screen.has("Пустой чат"))
        // The chat is made in p2 behind the screen, and it shows only after a refresh.
        Connection(app).call("new", JSONObject().put("project", "p2"))
        screen.tap("Обновить")
        until { screen.has("Пустой чат") }
    }

    @Test fun emptyProjectList() {
        // Restarted with no projects, pairing ends on the hint to choose projects.
        mac.stop()
        macWith(emptyList())
        paired("Выберите доступные проекты на Mac.")
    }

    @Test fun retriedNewChatKeepsRequestId() {
        paired()
        val address = mac.address
        // The port of a socket that has just closed, so the connection is refused and Connection
        // throws a ServiceError with status 0.
        val closed = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("connection", 0).edit().putString("address", "http://127.0.0.1:$closed").commit()
        screen.tap("Новый чат")
        until { screen.has("Нет связи с Mac") }
        app.getSharedPreferences("connection", 0).edit().putString("address", address).commit()
        // The Mac made the chat, but its answer was lost on the way back.
        val requestId = app.getSharedPreferences("outbox", 0).getString("id", null)
        Connection(app).call("new", JSONObject().put("project", "p1").put("requestId", requestId))
        screen.tap("Новый чат")
        until { screen.has("Пустой чат") }
        screen.tap("Проекты")
        until { screen.has("Mac на связи") }
        assertEquals(1, screen.texts().count { it == "Пустой чат" })
    }

    private fun newChat() {
        screen.tap("Новый чат")
        until { screen.has("Пустой чат") }
    }

    /**
     * Waits until the text shows and the field is cleared, which happens only when the send has
     * finished.
     */
    private fun say(text: String, button: String = "Отправить") {
        screen.type("Сообщение", text)
        screen.tap(button)
        until { screen.has(text) && screen.field("Сообщение").text.isEmpty() }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun dialogText() = dialogViews().filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Opens the permission dialog and presses the given button.
     */
    private fun answer(button: Int) {
        screen.tap("Разрешение")
        dialog().getButton(button).performClick()
        settle()
    }

    @Test fun openChat() {
        paired()
        newChat()
        // The header joins the provider and the model from the view answer.
        assertTrue(screen.has("Mac · sh"))
        say("sleep 1; echo привет")
        until { screen.has("Нужно разрешение") }
        answer(AlertDialog.BUTTON_POSITIVE)
        until { screen.has("Выполняется sh") }
        // The command sleeps a second, so the screen only learns of the end through the 2.5 s
        // refresh timer.
        until(poll = true) { screen.has("Команда завершилась с кодом 0") }
        // Four messages, three a page: the newest page shows; tool entries fold on the one before.
        assertTrue(screen.has("sleep 1; echo привет") && screen.has("2 / 2"))
        screen.tap("Раньше")
        until { screen.has("1 / 2") }
        // The label counts the two folded entries, the "Запускаю" line and the tool output, both
        // on page 1.
        screen.tap("Ход работы · 2")
        assertTrue(dialogText().contains("Запускаю: sleep 1; echo привет") && dialogText().contains("sh\nпривет"))
        dialog().dismiss()
        // The last page is followed, not pinned: a third page shows as it comes.
        screen.tap("Позже")
        until { screen.has("2 / 2") }
        // Three more user messages make seven in all, which is three pages.
        for (text in listOf("раз", "два", "три")) Connection(app).call("steer", JSONObject().put("session", "c1").put("text", text))
        // While paused, the timer ticks bring no refresh.
        controller.pause()
        repeat(3) { until(poll = true) { true } }
        assertFalse(screen.has("3 / 3"))
        // After resuming, the screen follows to the new last page.
        controller.resume()
        until(poll = true) { screen.has("3 / 3") && screen.has("три") }
    }

    @Test fun sendSteerAndDrafts() {
        paired()
        newChat()
        say("echo раз")
        until { screen.has("Нужно разрешение") }
        // A steer while permission is pending adds the message and starts no new turn.
        say("и ещё", "Уточнить")
        assertTrue(screen.has("Нужно разрешение"))
        // Leaving before the Mac answers drops the answer; the same words later are a new message.
        screen.type("Сообщение", "и ещё")
        // Clicked without settling, so the answer is still on its way when back is pressed.
        screen.views().filterIsInstance<Button>().first { it.text == "Уточнить" }.performClick()
        screen.type("Сообщение", "черновик")
        screen.onBackPressed()
        until { screen.has("Mac на связи") }
        // Reopening the chat by its title brings back the draft.
        screen.tap("echo раз")
        until { screen.has("Нужно разрешение") }
        assertEquals("черновик", screen.field("Сообщение").text.toString())
        say("и ещё", "Уточнить")
        screen.tap("Раньше")
        // The repeated words are not merged: the earlier page holds two "и ещё" entries.
        until { screen.texts().count { it == "и ещё" } == 2 }
    }

    @Test fun stopAndResume() {
        paired()
        newChat()
        say("echo раз")
        screen.tap("Остановить")
        until { screen.has("Остановлено") }
        // A send to a paused chat asks again for the saved command, so the dialog previews "echo
        // раз" once more.
        screen.tap("Продолжить задачу")
        until { screen.has("Нужно разрешение") && screen.has("Продолжи с сохранённого шага") }
        screen.tap("Разрешение")
        assertTrue(dialogText().contains("echo раз"))
    }

    @Test fun declinePermission() {
        paired()
        newChat()
        say("touch nope")
        until { screen.has("Нужно разрешение") }
        answer(AlertDialog.BUTTON_NEGATIVE)
        until { screen.has("Пауза: действие отклонено") && screen.has("Продолжить задачу") }
        // Declining pauses the chat before anything runs, so the file is never created.
        assertFalse(File(project, "nope").exists())
    }

    @Test fun projectChanges() {
        File(project, "a.txt").writeText("1\n")
        git(project, "add", ".")
        git(project, "commit", "-qm", "first")
        // A detached HEAD with a clean tree shows as no changes.
        git(project, "checkout", "-q", "--detach")
        paired()
        newChat()
        screen.tap("Изменения")
        assertEquals("Нет изменений", changes())
        git(project, "checkout", "-q", "main")
        File(project, "a.txt").writeText("2\n")
        screen.tap("Изменения")
        val diff = changes()
        // On main with a modified file, the text opens with the branch and the short status line,
        // then the diff.
        assertTrue(diff.startsWith("main\nM a.txt\n") && diff.contains("+2"))
        screen.tap("Проекты")
        until { screen.has("Mac на связи") }
        // The last "Новый чат" button belongs to "notes", which is not a git folder.
        screen.views().filterIsInstance<Button>().last { it.text == "Новый чат" }.performClick()
        until { screen.has("Пустой чат") }
        screen.tap("Изменения")
        assertEquals("Папка без Git", changes())
    }

    /**
     * Waits for the dialog, reads its only selectable text, then dismisses it so the next read
     * cannot see a stale dialog.
     */
    private fun changes(): String {
        until { dialogViews().isNotEmpty() }
        return dialogViews().filterIsInstance<TextView>().single { it.isTextSelectable }.text.toString()
            .also { dialog().dismiss() }
    }

    @Test fun logoutAndExpiredPairing() {
        paired()
        screen.tap("Выйти")
        until { screen.has("Подключиться к Mac") }
        // Logging out clears the stored token.
        assertFalse(Connection(app).paired())
        // A new server is needed because the first one's code is already spent.
        mac.stop()
        macWith(listOf(project))
        screen.type("Код с Mac", CODE)
        screen.tap("Подключить")
        until { screen.has("Mac на связи") }
        // The Mac forgets the phone: the next call sends it back to pairing with the Mac's word.
        mac.stop()
        macWith(listOf(project))
        screen.tap("Обновить")
        until { screen.has("Mac больше не узнаёт это устройство") && screen.has("Подключиться к Mac") }
    }

    @Test fun accountPage() {
        paired()
        // "Мои среды" opens AccountActivity, which loads the account page.
        screen.tap("Мои среды")
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, opened.component?.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, opened).setup().get()
        assertEquals("https://service.example/account", account.views().filterIsInstance<WebView>().single().url)
    }

    @Test fun recreationKeepsScanChatAndDraft() {
        launch()
        screen.tap("Сканировать QR-код")
        val saved = Bundle()
        controller.saveInstanceState(saved)
        // A new activity built from the saved state cannot continue the open scan, so it asks for
        // a new one.
        val died = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        assertTrue(died.has("Отсканируйте код ещё раз"))
        screen.type("Имя устройства", "Планшет")
        // Cancels the scan left pending by the dead activity.
        GmsBarcodeScanning.open!!.cancel()
        screen.tap("Сканировать QR-код")
        // Recreation keeps the typed device name, and the running scan can still deliver LINK.
        controller.recreate()
        assertEquals("Планшет", screen.field("Имя устройства").text.toString())
        GmsBarcodeScanning.open!!.scanned(LINK)
        until { screen.has("Mac на связи") }
        newChat()
        screen.type("Сообщение", "черновик")
        // Recreation also keeps the open chat and its draft.
        controller.recreate()
        until { screen.has("Пустой чат") }
        assertEquals("черновик", screen.field("Сообщение").text.toString())
    }

    companion object {
        /**
         * LINK carries this same code in lower case.
         */
        const val CODE = "ABC123-DEF456-7890AB"
        const val LINK = "https://link.pairing.example/connect#pair=abc123-def456-7890ab"
    }
}
