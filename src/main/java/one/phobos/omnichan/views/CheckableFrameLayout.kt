package one.phobos.omnichan.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.FrameLayout
import one.phobos.omnichan.R

/**
 * Root of a download grid cell. Its checked state is mirrored on the imageCheckBox inside it;
 * setting it sets the box to the same value rather than flipping it, so a box the user already
 * ticked stays in step.
 */
class CheckableFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Checkable {
    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Every cell must contain an imageCheckBox; without one, this line throws.
        findViewById<CheckBox>(R.id.imageCheckBox).isChecked = checked
    }

    override fun toggle() {
        // Goes through setChecked so the check box follows the toggle.
        setChecked(!checked)
    }
}
