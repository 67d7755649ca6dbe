// Shared setup of the tests: the app's database started afresh for each test, a small PNG for posts with a file,
// the text a span covers, and a wait that runs the main looper while other threads work.
package one.phobos.omnichan

import android.content.Context
import android.os.Looper
import android.text.Spanned
import one.phobos.omnichan.databases.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

object ChanTestData {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** AppDatabase keeps one instance per process; each test gets its own (over the test's fresh data dir). */
    fun freshDatabase(): AppDatabase {
        // Reflection reaches the private static "instance". The old database is closed before the
        // field is cleared, so its connection doesn't stay open.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        return AppDatabase.getInstance(context)
    }

    val png: ByteArray by lazy {
        // This is an all-black 40x30 RGB image, encoded once per JVM. Tests expect "40x30" in
        // fileInfo and compare downloads against these bytes.
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }

    /** The spans of type T in a formatted comment, each with the text it covers. */
    fun <T> CharSequence.spans(type: Class<T>): List<Pair<String, T>> = (this as Spanned).let { s ->
        s.getSpans(0, s.length, type).map { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() to it }
    }

    /** Runs the main looper (its clock [step] ms a round) until [done], failing after 30 s of real time. */
    fun until(what: String, step: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The check comes before each round, so a done() that never holds fails after 30 s
            // instead of hanging.
            check(System.currentTimeMillis() < end) { "waited in vain for $what" }
            // idleFor moves the looper's own clock forward, so delayed main-thread work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // The real sleep gives threads outside the looper time to get on.
            Thread.sleep(10)
        }
    }
}
