// Stand-in for the Kotlin Android Extensions accessors of layout activity_main (kotlinx.android.synthetic.main.activity_main): findViewById by the same id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import one.phobos.omnichan.R

/**
 * Looked up on each read, without the plugin's per-Activity cache.
 */
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
