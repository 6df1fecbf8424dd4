package ru.eltalor.mobile

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mac.MacStandIn

/**
 * A try of the app in its host, not a test: MainActivity under Robolectric, launched as the manifest
 * launches it, against the Mac stand-in. Run by name (see README); the screen is printed after each step.
 * -Dfolders: the project folders the Mac offers, comma-separated (default: a new git folder "demo").
 * -Dcode: the Mac's one-time pairing code (default ABC123-DEF456-7890AB).
 * -Dsteps, separated by ";": type HINT=TEXT, tap TEXT (on the screen or in the open dialog),
 * wait TEXT (lets the 2.5 s poll run until TEXT shows), scan TEXT (the camera reads TEXT), back.
 */
@RunWith(RobolectricTestRunner::class)
class Try {
    @Test fun run() {
        val folders = System.getProperty("folders")?.split(",")?.map(::File)
            ?: listOf(File(Files.createTempDirectory("try").toFile(), "demo").also { it.mkdir(); git(it, "init", "-q") })
        val mac = MacStandIn(System.getProperty("code") ?: "ABC123-DEF456-7890AB", folders).start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("connection", 0).edit().putString("address", mac.address).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        for (step in System.getProperty("steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty)) {
            val screen = controller.get()
            val argument = step.substringAfter(" ", "")
            when (step.substringBefore(" ")) {
                "type" -> screen.type(argument.substringBefore("="), argument.substringAfter("="))
                "tap" -> dialogViews().filterIsInstance<Button>().firstOrNull { it.text == argument }?.performClick() ?: screen.tap(argument)
                "wait" -> until(poll = true) { screen.has(argument) }
                "scan" -> GmsBarcodeScanning.open?.scanned(argument)
                "back" -> screen.onBackPressed()
                else -> error("unknown step: $step")
            }
            repeat(20) { settle(); Thread.sleep(25) }
            println("> $step\n" + (controller.get().texts() + dialogViews().filterIsInstance<TextView>().map { "  [${it.text}]" }).joinToString("\n"))
        }
        mac.stop()
    }
}
