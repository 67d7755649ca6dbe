/*
 * Supplies a dialog click handler whose body leaves the dialog untouched.
 */
package one.phobos.omnichan.activities

import android.content.DialogInterface

private object CancelNoOpHandler {
  fun handleClick(dialog: DialogInterface) {
    // noop
  }
}
