// Shared setup of DataLayerTest and ChanSitesTest: the app's database started afresh for each test, a small
// PNG for posts with a file, and the text a span covers.
package one.phobos.omnichan

import android.content.Context
import android.text.Spanned
import one.phobos.omnichan.databases.AppDatabase
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ChanTestData {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** AppDatabase keeps one instance per process; each test gets its own (over the test's fresh data dir). */
    fun freshDatabase(): AppDatabase {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        return AppDatabase.getInstance(context)
    }

    val png: ByteArray by lazy {
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }

    /** The spans of type T in a formatted comment, each with the text it covers. */
    fun <T> CharSequence.spans(type: Class<T>): List<Pair<String, T>> = (this as Spanned).let { s ->
        s.getSpans(0, s.length, type).map { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() to it }
    }
}
