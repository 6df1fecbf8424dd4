/*
 * Tests AccountActivity under Robolectric by reaching into its single WebView through shadows
 * instead of loading a real page. The tests cover which URLs stay inside the view, how file
 * chooser results are passed back, the "DirectVoice" JavaScript bridge to speech input and output,
 * and back navigation after recreation. Each check reads what the activity hands out, either the
 * JavaScript it evaluates on the view or the intents it starts. The controller is a property
 * initializer, so JUnit's fresh instance per test method gives every test its own set-up activity.
 */
package ru.eltalor.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val controller = Robolectric.buildActivity(AccountActivity::class.java).setup()
    private val screen get() = controller.get()
    /**
     * single() fails the test if the activity ever holds no WebView or more than one.
     */
    private val web get() = screen.views().filterIsInstance<WebView>().single()
    /**
     * Each read consumes the intent it returns, so successive reads give the next started activity
     * or null; routing depends on this between its checks.
     */
    private val started get() = shadowOf(screen).nextStartedActivity
    /**
     * The cast fails the test if the activity registered nothing under "DirectVoice".
     */
    private val voice get() = shadowOf(web).getJavascriptInterface("DirectVoice") as AccountActivity.Voice

    /**
     * True when the client lets the WebView load the URL itself, that is, when
     * shouldOverrideUrlLoading returns false. Only the URL, the main-frame flag and the gesture
     * flag vary; the request is always a GET without redirect or headers.
     */
    private fun loadsInside(url: String, mainFrame: Boolean = true, gesture: Boolean = false) =
        !shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test fun routing() {
        assertEquals(HOME, web.url)
        // Only HOME exactly stays inside: a trailing slash, another host, another port or another
        // path is refused, and so is HOME in a subframe.
        assertTrue(loadsInside(HOME))
        for (url in listOf("$HOME/", "https://other.example/account", "https://service.example:8443/account", "https://other.example/help"))
            assertFalse(loadsInside(url))
        assertFalse(loadsInside(HOME, mainFrame = false))
        // None of the refused loads so far started anything, so a link without a user gesture is
        // simply dropped.
        assertNull(started)
        // The connect path opens MainActivity rather than loading in the view.
        assertFalse(loadsInside("https://service.example/connect"))
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // With a gesture, a foreign link goes to an ACTION_VIEW intent carrying the same URI.
        assertFalse(loadsInside("https://other.example/help", gesture = true))
        assertEquals(Uri.parse("https://other.example/help"), started.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data)
    }

    /**
     * Collects every value the activity passes to the chooser callback; the list stays empty until
     * the activity answers.
     */
    private fun choose(mode: Int) = mutableListOf<Array<Uri>?>().also { answers ->
        shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it }, object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
    }

    /**
     * Takes the next picker started for a result, checks that it is ACTION_OPEN_DOCUMENT, and
     * feeds it the given result.
     */
    private fun pick(result: Int, data: Intent?) {
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(screen).receiveResult(picker, result, data)
    }

    @Test fun fileChooser() {
        val first = choose(FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(shadowOf(screen).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Opening a second chooser before the first is answered makes the activity answer the
        // first with null.
        val second = choose(FileChooserParams.MODE_OPEN_MULTIPLE)
        assertEquals(listOf<Array<Uri>?>(null), first)
        // Discards the first picker's intent so that pick answers the second one.
        shadowOf(screen).nextStartedActivityForResult
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // The data URI a is also the clip's first item, and c is a file: URI.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)); addItem(ClipData.Item(Uri.parse("file:///sdcard/c"))) }
        pick(Activity.RESULT_OK, Intent().setData(a).also { it.clipData = clip })
        // The answer is a then b: a appears once although it is both data and clip item, and the
        // file: URI is left out.
        assertEquals(listOf(a, b), second.single()!!.toList())
        val cancelled = choose(FileChooserParams.MODE_OPEN)
        pick(Activity.RESULT_CANCELED, null)
        val foreign = choose(FileChooserParams.MODE_OPEN)
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/c")))
        // A cancelled pick and a pick of only a file: URI both answer null.
        assertEquals(listOf<Array<Uri>?>(null, null), cancelled + foreign.single())
    }

    @Test fun voiceBridge() {
        // 4000 characters, sent before the engine has finished starting.
        voice.speakTurn("а".repeat(4000))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // A turn sent while the engine starts is cancelled, so the page does not wait for it.
        voice.speakTurn("рано")
        assertEquals("window.directSpeechCancelled?.()", shadowOf(web).lastEvaluatedJavascript)
        // A successful start speaks the first turn cut to 3800 characters, in ru-RU.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("а".repeat(3800), speech.lastSpokenText)
        assertEquals(Locale.forLanguageTag("ru-RU"), speech.currentLanguage)

        // The recognizer is started for a result in ru-RU; on success only the first candidate
        // reaches the page, quoted as a JavaScript string literal with its inner quotes escaped.
        voice.start()
        val listen = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("ru-RU", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(screen).receiveResult(listen, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("скажи \"да\"", "скажи")))
        assertEquals("window.directTranscript?.(\"скажи \\\"да\\\"\")", shadowOf(web).lastEvaluatedJavascript)
        voice.start()
        // A cancelled recognition tells the page the same way as a dropped turn.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.directSpeechCancelled?.()", shadowOf(web).lastEvaluatedJavascript)

        controller.windowFocusChanged(true)
        // Completion of the "conversation" utterance reports directSpoken once the main looper has
        // run.
        speech.utteranceProgressListener.onDone("conversation")
        settle()
        assertEquals("window.directSpoken?.()", shadowOf(web).lastEvaluatedJavascript)
        voice.speak("привет")
        assertEquals("привет", speech.lastSpokenText)
        voice.stopSpeaking()
        assertTrue(speech.isStopped)

        // Once the view has left HOME, the bridge ignores speak and start: the last spoken text
        // stays "привет" and no recognizer is launched.
        web.loadUrl("https://service.example/account/help")
        voice.speak("нет")
        voice.start()
        assertEquals("привет", speech.lastSpokenText)
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }

    @Test fun backAndRecreation() {
        // The page itself navigates: the shadow's history stands for it.
        shadowOf(web).pushEntryToHistory(HOME)
        shadowOf(web).pushEntryToHistory("$HOME#plans")
        // Recreation restores the history, so the view reopens at its last entry.
        controller.recreate()
        assertEquals("$HOME#plans", web.url)
        // The first back press steps back in the WebView; the second one, with no history left,
        // finishes the activity.
        screen.onBackPressed()
        assertEquals(HOME, web.url)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    companion object {
        const val HOME = "https://service.example/account"
    }
}
