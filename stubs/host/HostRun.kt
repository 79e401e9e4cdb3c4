/*
 * The start: runs the app as its user would, with Robolectric as its host. Starts the API server
 * stand-in, launches AppLauncher as the launcher does, plays the user's actions and prints what the
 * screen shows after each, then writes a screenshot. Host code, not app code; see README.
 *   -Dactions=FILE or -Dactions="tap x; type y text; ..."   -Ddata=FILE   -Dscreenshot=FILE
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.NetworkCapabilities
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class HostRun {
    @Test
    fun run() {
        ApiServer.start(File(System.getProperty("data") ?: "stubs/api/data.json"))
        val host = AndroidHost()
        val given = System.getProperty("actions") ?: ""
        val actions = (if (File(given).isFile) File(given).readLines() else given.split(';'))
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        host.launch()
        report("launch", host)
        for (action in actions) {
            perform(host, action.split(Regex("\\s+"), limit = 3))
            report(action, host)
        }
        val file = File(System.getProperty("screenshot") ?: "target/screen.png")
        val view = host.activity?.window?.decorView
        if (view == null) {
            // The app left the screen: an older screenshot would show what is no longer there.
            file.delete()
            println("screenshot: none, no screen of the app is shown (${file.absolutePath} removed)")
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun perform(host: AndroidHost, words: List<String>) {
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "tap" -> host.tap(arg, words.getOrElse(2) { "0" }.toInt())
            "type" -> host.type(arg, words.getOrElse(2) { "" })
            "row" -> host.tapRow(arg, words[2].toInt())
            "navigate" -> host.navigate(arg)
            "swipe" -> host.swipeLeft(arg, words[2].toInt())
            "refresh" -> host.pullToRefresh(arg)
            "drag" -> host.drag(arg)
            "back" -> host.back()
            "rotate" -> host.rotate()
            "wait" -> host.settle(arg.toLong())
            "notification" -> host.notificationAction(words.drop(1).joinToString(" "))
            "network" -> {
                val transport = when (words.getOrElse(2) { "wifi" }) {
                    "ethernet" -> NetworkCapabilities.TRANSPORT_ETHERNET
                    "cellular" -> NetworkCapabilities.TRANSPORT_CELLULAR
                    else -> NetworkCapabilities.TRANSPORT_WIFI
                }
                if (arg == "up") host.connectNetwork(transport) else host.loseNetwork(transport)
                host.settle()
            }
            "relaunch" -> {
                host.close()
                host.launch()
            }
            else -> error("unknown action ${words[0]}: tap, type, row, navigate, swipe, refresh, drag, back, rotate, wait, notification, network, relaunch")
        }
    }

    private fun report(action: String, host: AndroidHost) {
        println("> $action")
        print(host.screen())
        host.browsed.forEach { println("[browser] $it") }
        host.browsed.clear()
        println()
    }
}
