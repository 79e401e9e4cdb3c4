/*
 * Starts the API server stand-in (stubs/api/server.py) on a free port of this machine and points the
 * app at it through its setting, the system property "belleren.api.url". Host code, not app code.
 */
package host

import java.io.File
import java.util.concurrent.TimeUnit

object ApiServer {
    private var process: Process? = null
    var url: String? = null
        private set

    /** Starts the server once per JVM, from the given data file, and returns its base URL. */
    @Synchronized
    fun start(data: File = File("stubs/api/data.json")): String {
        url?.let { return it }
        val started = ProcessBuilder("python3", "stubs/api/server.py", "--data", data.absolutePath)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val line = started.inputStream.bufferedReader().readLine()
            ?: error("API server stand-in did not start")
        val base = line.substringAfter("listening on ").trim()
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy(); started.waitFor(2, TimeUnit.SECONDS) })
        process = started
        url = base
        System.setProperty("belleren.api.url", base)
        return base
    }
}
