/*
 * Starts the API server stand-in (stubs/api/server.py) on a free port of this machine and points the
 * app at it through its setting, the system property "belleren.api.url". Host code, not app code.
 */
package host

import java.io.File
import java.util.concurrent.TimeUnit

object ApiServer {
    private var process: Process? = null
    private var data: File? = null
    var url: String? = null
        private set

    /** Runs [block] while the server is down, then starts it again on the same port with the same data. */
    fun offline(block: () -> Unit) {
        val running = process ?: error("not started")
        running.destroy()
        running.waitFor()
        try {
            block()
        } finally {
            process = launch(data!!, url!!.substringAfterLast(':').trimEnd('/'))
        }
    }

    /** Starts the server once per JVM, from the given data file, and returns its base URL. */
    @Synchronized
    fun start(data: File = File("stubs/api/data.json")): String {
        url?.let { return it }
        this.data = data
        val started = launch(data, "0")
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy(); process?.waitFor(2, TimeUnit.SECONDS) })
        process = started
        val base = url!!
        System.setProperty("belleren.api.url", base)
        return base
    }

    private fun launch(data: File, port: String): Process {
        val started = ProcessBuilder("python3", "stubs/api/server.py", "--data", data.absolutePath, "--port", port)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val line = started.inputStream.bufferedReader().readLine() ?: error("API server stand-in did not start")
        url = line.substringAfter("listening on ").trim()
        return started
    }
}
