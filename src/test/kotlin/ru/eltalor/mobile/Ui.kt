package ru.eltalor.mobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Drives a screen as a user does: views by their text or hint, and waits for the worker's answers. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

fun Activity.views() = window.decorView.views()
fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
fun Activity.has(text: String) = texts().any { it.contains(text) }
fun Activity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }
fun Activity.type(hint: String, text: String) = field(hint).setText(text)

fun Activity.tap(text: String) {
    until { views().filterIsInstance<Button>().any { it.text == text && it.isShown } }
    views().filterIsInstance<Button>().first { it.text == text && it.isShown }.performClick()
    settle()
}

/** The views of the dialog on screen, if one is open. */
fun dialogViews() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView?.views().orEmpty()

fun settle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for the worker and the Mac; poll lets the 2.5 s timer tick between looks. */
fun until(poll: Boolean = false, check: () -> Boolean) {
    repeat(800) {
        if (poll) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)) else settle()
        if (check()) return
        Thread.sleep(10)
    }
    fail("the screen never got there")
}

fun git(folder: File, vararg args: String) {
    check(ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)).directory(folder).start().waitFor() == 0)
}
