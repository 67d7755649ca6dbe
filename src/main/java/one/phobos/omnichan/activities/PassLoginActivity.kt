/*
 * Lets the user sign in to or out of a 4chan Pass, showing either the loggedOut or the loggedIn
 * panel depending on whether a "4chan_token" string is stored in the default shared preferences.
 * On submit, FourChanConfig.login runs off the main thread. Its Pair result holds a token first
 * and a status message second, and that status decides the outcome: "Success!" stores the token,
 * name and pin and swaps the panels, and anything else is shown as a toast. Logout calls
 * FourChanConfig.logout, removes the same three keys and brings back the logged-out panel.
 */
package one.phobos.omnichan.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import one.phobos.omnichan.R
import one.phobos.omnichan.api.FourChanConfig
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk25.coroutines.onClick

class PassLoginActivity : ThemedActivity(), AnkoLogger {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_login)
        
        val frame = findViewById<FrameLayout>(R.id.passFrame)
        // Uses the user's saved background colour, or -1 when the key has never been written.
        frame.backgroundColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("background_color", -1)
        supportActionBar?.title = "4Chan Pass Login"
        
        info(PreferenceManager.getDefaultSharedPreferences(this).getString("4chan_token", "def"), null)

        // A missing token and an empty token both count as logged out. Each branch sets both
        // panels so that exactly one of them is visible.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("4chan_token", "") == "") {
            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.GONE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.VISIBLE
        }

        // Anko's coroutine onClick runs this handler as a coroutine on the main thread, so the
        // await calls below suspend instead of blocking the UI.
        findViewById<Button>(R.id.passSubmit).onClick {
            val name = findViewById<TextInputEditText>(R.id.passName).text.toString()
            val pin = findViewById<TextInputEditText>(R.id.passPin).text.toString()
            // Only empty input is rejected here, so whitespace-only values still go on to the
            // login call.
            if (name != "" && pin != "") {
                // bg runs the login on a background thread once. Awaiting the same Deferred twice
                // returns the same Pair both times and does not repeat the network call.
                val result = bg { FourChanConfig.login(name, pin) }
                val token = result.await().first
                val status = result.await().second
                // Only this exact status string counts as success. Any other text is treated as an
                // error message to display.
                if (status == "Success!") {
                    // apply() writes asynchronously, so the panels update without waiting for the
                    // disk write.
                    PreferenceManager.getDefaultSharedPreferences(this@PassLoginActivity).edit().apply {
                        putString("4chan_token", token)
                        putString("token_user", name)
                        putString("token_pin", pin)
                        apply()
                    }
                    Toast.makeText(this@PassLoginActivity, R.string.success, Toast.LENGTH_SHORT).show()
                    findViewById<LinearLayout>(R.id.loggedOut).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.loggedIn).visibility = View.VISIBLE
                } else {
                    Toast.makeText(this@PassLoginActivity, status, Toast.LENGTH_SHORT).show() // Show error message
                }
            } else {
                Toast.makeText(this@PassLoginActivity, "Fill in both fields, baka", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.passLogout).onClick {
            FourChanConfig.logout()
            // The three keys removed here match the ones written on a successful login, so the
            // startup check sees an empty token again.
            PreferenceManager.getDefaultSharedPreferences(this@PassLoginActivity).edit().apply() {
                remove("4chan_token")
                remove("token_user")
                remove("token_pin")
                apply()
            }
            val status = getString(R.string.youve_been_logged_out)
            Toast.makeText(this@PassLoginActivity, status, Toast.LENGTH_SHORT).show()
            findViewById<LinearLayout>(R.id.loggedOut).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.loggedIn).visibility = View.GONE
        }
    }
}
