/*
 * Puts an operation result's error text into an Anko alert builder as its message, so the dialog
 * shows that text.
 */
package one.phobos.omnichan.activities

import android.content.DialogInterface
import one.phobos.omnichan.events.OperationResult
import org.jetbrains.anko.AlertBuilder

private class DialogMessageBuilder(private val result: OperationResult) {
  fun configure(builder: AlertBuilder<DialogInterface>) {
    builder.apply {
      message = result.error
    }
  }
}
