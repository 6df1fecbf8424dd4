/*
 * Hosts one account page in a WebView and connects it to Android file picking, speech recognition
 * and text-to-speech. Navigation is narrow: only the account path loads in place, the connect path
 * opens MainActivity, and other https links the user taps go to an external app. The page calls
 * the DirectVoice bridge. Results come back through onActivityResult and evaluateJavascript calls
 * to directTranscript, directSpoken or directSpeechCancelled, and each one is sent only while the
 * current URL, with its fragment removed, equals home. Request code 1 is the file chooser and code
 * 2 is speech recognition.
 */
package ru.eltalor.mobile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject
import java.util.Locale

class AccountActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Holds the file-chooser callback that is still waiting; it is answered with URIs or null on a
     * new request, a launch failure, a result or destroy.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Every bridge check compares against this value after cutting off any '#' fragment, so
     * ".../account#x" passes but ".../account?x" does not.
     */
    private val home = "https://service.example/account"
    private var speech: TextToSpeech? = null
    /**
     * Set only when TTS init reports SUCCESS; if speech is non-null while this is false, init is
     * still pending or has failed.
     */
    private var voiceReady = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val shell = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Pads the web view by the top and bottom system insets so the page stays clear of the
            // system bars.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
                insets
            }
        }
        web = WebView(this).apply { setBackgroundColor(Color.BLACK) }
        shell.addView(web)
        setContentView(shell)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        // Any page loaded in this WebView can reach this object, which is why every bridge method
        // checks the URL again.
        web.addJavascriptInterface(Voice(), "DirectVoice")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Every subframe navigation is blocked.
                if (!request.isForMainFrame) return true
                if (url.scheme == "https" && url.host == "service.example" && url.port == -1) {
                    if (url.path == "/account") return false
                    if (url.path == "/connect") {
                        startActivity(Intent(this@AccountActivity, MainActivity::class.java))
                        return true
                    }
                }
                // Other https links open in an external app, but only when the user tapped them.
                if (request.hasGesture() && url.scheme == "https") {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                }
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // Cancels any earlier request before storing the new callback, so no callback is
                // left without an answer.
                chooser?.onReceiveValue(null)
                chooser = callback
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                try {
                    startActivityForResult(intent, 1)
                } catch (_: ActivityNotFoundException) {
                    chooser = null
                    callback.onReceiveValue(null)
                }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
        }


        // restoreState returns null when it restores nothing, and in that case the home page is
        // loaded instead.
        if (state == null || web.restoreState(state) == null) web.loadUrl(home)
    }

    private fun readAloud(text: String, turn: Boolean) {
        runOnUiThread {
            // JavascriptInterface calls arrive on a WebView background thread, so the work and the
            // URL check run on the UI thread.
            if (web.url?.substringBefore("#") != home) return@runOnUiThread
            fun play() {
                // Only the "conversation" id makes onDone notify the page through directSpoken.
                val id = if (turn) "conversation" else "single"
                // Text longer than 3800 characters is cut, and QUEUE_FLUSH drops anything already
                // speaking or queued.
                speech?.speak(text.take(3800), TextToSpeech.QUEUE_FLUSH, null, id)
            }
            // The engine is created on first use and speaks once init succeeds. Text sent while
            // init is pending, or after it failed, is not spoken; the page is told it was cancelled.
            if (voiceReady) play() else if (speech != null) web.evaluateJavascript("window.directSpeechCancelled?.()", null)
            else speech = TextToSpeech(this) { status ->
                voiceReady = status == TextToSpeech.SUCCESS
                if (voiceReady) {
                    speech?.language = Locale.forLanguageTag("ru-RU")
                    speech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) = Unit
                        override fun onDone(id: String?) {
                            if (id == "conversation") runOnUiThread {
                                // onDone runs off the UI thread; the page is not notified if the
                                // activity has lost focus or has left home.
                                if (hasWindowFocus() && web.url?.substringBefore("#") == home) web.evaluateJavascript("window.directSpoken?.()", null)
                            }
                        }
                        @Deprecated("Legacy TTS callback")
                        override fun onError(id: String?) = runOnUiThread { web.evaluateJavascript("window.directSpeechCancelled?.()", null) }
                    })
                    play()
                } else web.evaluateJavascript("window.directSpeechCancelled?.()", null)
            }
        }
    }

    /**
     * The page sees this object as DirectVoice, and each method hands its work to the UI thread.
     */
    inner class Voice {
        @JavascriptInterface
        fun start() {
            runOnUiThread {
                if (web.url?.substringBefore("#") != home) return@runOnUiThread
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                try {
                    // The transcript, or the cancel notice, comes back in onActivityResult under
                    // code 2.
                    startActivityForResult(intent, 2)
                } catch (_: ActivityNotFoundException) {
                    web.evaluateJavascript("window.directSpeechCancelled?.()", null)
                    Toast.makeText(this@AccountActivity, "На телефоне нет службы распознавания речи", Toast.LENGTH_LONG).show()
                }
            }
        }

        @JavascriptInterface
        fun speak(text: String) = readAloud(text, false)

        @JavascriptInterface
        fun speakTurn(text: String) = readAloud(text, true)

        @JavascriptInterface
        fun stopSpeaking() { runOnUiThread { speech?.stop() } }
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (code == 1) {
            val uris = mutableListOf<Uri>()
            if (result == RESULT_OK) {
                // A single pick arrives in data and multiple picks in clipData, so the same URI
                // can show up twice.
                data?.data?.let(uris::add)
                data?.clipData?.let { clip -> repeat(clip.itemCount) { clip.getItemAt(it).uri?.let(uris::add) } }
            }
            // Keeps only content URIs without duplicates; an empty result becomes null, which
            // tells the page the pick was cancelled.
            chooser?.onReceiveValue(uris.distinct().filter { it.scheme == "content" }.toTypedArray().takeIf { it.isNotEmpty() })
            chooser = null
        }
        if (code == 2 && result != RESULT_OK && web.url?.substringBefore("#") == home) {
            web.evaluateJavascript("window.directSpeechCancelled?.()", null)
        }
        if (code == 2 && result == RESULT_OK && web.url?.substringBefore("#") == home) {
            // Only the first recognition result is used; JSONObject.quote turns it into an
            // escaped, quoted JS string literal.
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { text ->
                web.evaluateJavascript("window.directTranscript?.(${JSONObject.quote(text)})", null)
            }
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        web.saveState(state)
    }

    override fun onPause() {
        // Writes cookies to persistent storage before the activity may be killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Answers any pending chooser and releases the TTS engine before the WebView is destroyed.
        chooser?.onReceiveValue(null)
        speech?.shutdown()
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Activity back navigation")
    override fun onBackPressed() {
        // Moves back through the WebView history first and leaves the activity only when there is
        // no history left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
