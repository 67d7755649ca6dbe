/*
 * Gives dismiss buttons a click handler that takes no action.
 */
package one.phobos.omnichan.activities

import android.content.DialogInterface

internal object DismissNoOpHandler {
  fun handleClick(dialog: DialogInterface) {
    // noop
  }
}
