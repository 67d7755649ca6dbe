/*
 * Lists the saved filters from the database in a RecyclerView, deletes one when its row is
 * clicked, and deletes all of them from a menu item. A floating button opens a dialog where the
 * user types a pattern and a sample text. Every checkbox toggle or text change reruns
 * updateMatchState to show whether the sample matches. Confirming saves a new hide filter for all
 * boards and reloads the adapter's list from the database. The adapter and database stay in step
 * by removing from both on click and by refetching after each save.
 */
package one.phobos.omnichan.activities

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.regex.PatternSyntaxException
import one.phobos.omnichan.R
import one.phobos.omnichan.adapters.FilterAdapter
import one.phobos.omnichan.databases.database
import one.phobos.omnichan.models.Filter
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.include
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.info

class FilterActivity : ThemedActivity(), FilterAdapter.ItemClickListener, AnkoLogger {

    /**
     * Menu item id for Clear All. It must differ from android.R.id.home, which
     * onOptionsItemSelected checks next.
     */
    private val clearAllItemId = 1122
    /**
     * Created in onCreate. The row click handler and the dialog's OK button use it to keep the
     * list in step with the database.
     */
    var adapter: FilterAdapter? = null
        private set

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, clearAllItemId, 0, "Clear All")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == clearAllItemId) {
            // Deletes each stored filter one by one, then closes the screen instead of clearing
            // the adapter, so the emptied list is never shown.
            database.getFilters().forEach { database.deleteFilter(it) }
            finish()
            true
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Shows exactly one of yesMatch or noMatch when both fields are non-empty and the pattern
     * compiles, and hides both otherwise. It uses containsMatchIn, so a partial match counts: the
     * pattern "cat" matches "concatenate".
     */
    fun updateMatchState(regexText: EditText, testText: EditText, yesMatch: TextView, noMatch: TextView, regexChecked: Boolean, caseChecked: Boolean) {

        var regexStr: String = regexText.text.toString()
        val testStr: String = testText.text.toString()

        info(regexChecked)
        info(caseChecked)

        if (testStr == "" || regexStr == "") {
            yesMatch.visibility = View.GONE
            noMatch.visibility = View.GONE
            return
        }

        // plain text is matched literally
        if (!regexChecked) {
            // For example, with regex off, "a.b" is escaped so it matches only the literal text
            // "a.b", not "axb".
            regexStr = Regex.escape(regexStr)
        }


        val re = try {
            if (caseChecked) Regex(regexStr, RegexOption.IGNORE_CASE) else Regex(regexStr)
        } catch (e: PatternSyntaxException) {
            yesMatch.visibility = View.GONE
            noMatch.visibility = View.GONE
            return
        }


        if (re.containsMatchIn(testStr)) {
            yesMatch.visibility = View.VISIBLE
            noMatch.visibility = View.GONE
        } else {
            yesMatch.visibility = View.GONE
            noMatch.visibility = View.VISIBLE
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Removes the row from the adapter first to learn which Filter sat at that position, then
        // deletes that same object from the database.
        val deleted = adapter?.removeFilter(position)
        database.deleteFilter(deleted!!)
        adapter?.notifyItemRemoved(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filter)

        val filters = database.getFilters()
        val list = findViewById<RecyclerView>(R.id.filterList)
        list.layoutManager = LinearLayoutManager(this)

        // The cast to ArrayList throws ClassCastException if getFilters returns some other List
        // type.
        adapter = FilterAdapter(filters as ArrayList<Filter>)

        adapter?.setOnItemClickListener(this)

        list.adapter = adapter
        list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Filters"
        supportActionBar?.subtitle = "Create and Remove Filters"
        val fab = findViewById<FloatingActionButton>(R.id.addFilterButton)

        fab.onClick {
            alert {
                title = "Add filter"
                customView {
                    include<View>(R.layout.filter_edit) {
                        val regex = findViewById<CheckBox>(R.id.isRegex)
                        val ignoreCase = findViewById<CheckBox>(R.id.ignoreCase);
                        val regexText = findViewById<EditText>(R.id.regexText)
                        val testText = findViewById<EditText>(R.id.testText)
                        val yesMatch = findViewById<TextView>(R.id.yesmatch)
                        val noMatch = findViewById<TextView>(R.id.nomatch)

                        // Each listener passes its own new state and reads the other checkbox's
                        // current state, so the preview reflects both options.
                        regex.onCheckedChange { view, isChecked ->
                            updateMatchState(regexText, testText, yesMatch, noMatch, isChecked, ignoreCase.isChecked)
                        }
                        ignoreCase.onCheckedChange { view, isChecked ->
                            updateMatchState(regexText, testText, yesMatch, noMatch, regex.isChecked, isChecked)
                        }

                        regexText.textChangedListener {
                            onTextChanged { charSequence, i, i1, i2 ->
                                updateMatchState(regexText, testText, yesMatch, noMatch, regex.isChecked, ignoreCase.isChecked)
                            }
                        }

                        testText.textChangedListener {
                            onTextChanged { charSequence, i, i1, i2 ->
                                updateMatchState(regexText, testText, yesMatch, noMatch, regex.isChecked, ignoreCase.isChecked)
                            }
                        }


                        positiveButton(android.R.string.ok) {
                            val isRegex = regex.isChecked
                            val isCaseInsensitive = ignoreCase.isChecked
                            val match = regexText.text.toString()

                            // New filters always hide, apply to all boards and have an empty
                            // filterType. Only the pattern text and the two checkbox values come
                            // from the dialog, and an empty pattern is saved as typed.
                            val filter = Filter(match, allBoards = true, action = Filter.ACTION_HIDE, filterType = listOf(), ignoreCase = isCaseInsensitive, isRegex = isRegex)

                            database.saveFilter(filter)

                            // Refetches the whole list instead of appending, so the adapter shows
                            // exactly what the database holds after the save.
                            adapter?.filters = database.getFilters() as ArrayList<Filter>
                            adapter?.notifyDataSetChanged()
                        }
                        // Cancel only dismisses the dialog and nothing is saved.
                        negativeButton(android.R.string.cancel) {}
                    }
                }
            }.show()
        }
    }

}
