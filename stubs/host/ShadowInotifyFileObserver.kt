/*
 * Host stand-in for the kernel's inotify behind FileObserver (a Robolectric shadow, registered in
 * robolectric.properties): Robolectric's own reports only create, modify and delete. Here the host
 * reports CLOSE_WRITE for each file in a watched directory that was written since it last looked
 * (AndroidHost looks each time it runs the main looper). Not app code.
 */
package host

import android.os.FileObserver
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CopyOnWriteArraySet
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(FileObserver::class)
class ShadowInotifyFileObserver {
    @RealObject
    private lateinit var observer: FileObserver
    private var directories: List<File> = emptyList()
    private var mask = 0
    private var seen = mapOf<String, String>()

    @Implementation
    fun __constructor__(path: String, mask: Int) = __constructor__(listOf(File(path)), mask)

    @Implementation
    fun __constructor__(files: List<File>, mask: Int) {
        directories = files
        this.mask = mask
    }

    @Implementation
    fun startWatching() {
        seen = snapshot()
        watching += this
    }

    @Implementation
    fun stopWatching() {
        watching -= this
    }

    private fun snapshot(): Map<String, String> = directories.flatMap { it.listFiles()?.toList() ?: emptyList() }
        .filter { it.isFile }
        .associate { file ->
            val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            file.name to "${attributes.fileKey()} ${attributes.lastModifiedTime().toInstant()} ${attributes.size()}"
        }

    private fun report() {
        val now = snapshot()
        val written = now.filter { (name, state) -> seen[name] != state }.keys
        seen = now
        if (mask and FileObserver.CLOSE_WRITE != 0) written.forEach { observer.onEvent(FileObserver.CLOSE_WRITE, it) }
    }

    companion object {
        private val watching = CopyOnWriteArraySet<ShadowInotifyFileObserver>()

        /** Reports the files written in watched directories since the last look. */
        fun reportWrites() = watching.forEach { it.report() }
    }
}
