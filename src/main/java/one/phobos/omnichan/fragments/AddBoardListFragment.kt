/*
 * Shows a dialog listing the boards of one chan, fetched in the background, and lets the user add
 * a single board by tapping it or every listed board at once. newInstance stores the chan name in
 * the arguments, onCreate reads it back, and onCreateView wires the buttons, installs an empty
 * adapter and starts loadBoards. loadBoards swaps in a filled adapter when the fetch returns. Taps
 * arrive as BoardSelectedEvent over the default EventBus, which the fragment listens to only
 * between onStart and onStop. The adapter held by recyclerView is the shared list read by both the
 * tap handler and the add-all button.
 */
package one.phobos.omnichan.fragments

import android.app.DialogFragment
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import one.phobos.omnichan.R
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.events.BoardSelectedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast
import org.jetbrains.anko.yesButton

class AddBoardListFragment : DialogFragment() {
    companion object {
        /**
         * The chan name goes into the arguments bundle rather than a field so it is restored if
         * the system recreates the fragment.
         */
        fun newInstance(chan: String): AddBoardListFragment {
            val frag = AddBoardListFragment()
            val args = Bundle()
            args.putString("chan", chan)
            frag.arguments = args
            return frag
        }
    }
    /**
     * Set from the "chan" argument in onCreate; loadBoards and both add paths dereference it with
     * !!, so they rely on onCreate having run first.
     */
    var chan: String? = ""
        private set
    var recyclerView: RecyclerView? = null
        private set

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so board taps reach this dialog only while it is
        // started.
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    @Subscribe
    fun onBoardSelectedEvent(event: BoardSelectedEvent) {
        // event.position indexes whichever list the adapter currently holds, which is the empty
        // placeholder until loading finishes.
        val adapter = recyclerView?.adapter as AddBoardListFragmentAdapter
        val board = adapter.boards[event.position]
        (activity as MainActivity).addBoard(board.board, ChanEnum.fromName(chan!!), board.title)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        chan = arguments.getString("chan")
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val themeChoice = prefs.getString("theme_choice", "Default")
        // Only the Tomorrow and AMOLED choices change the dialog style; any other value, including
        // the Default fallback, keeps the normal one.
        if (themeChoice == "Tomorrow" || themeChoice == "AMOLED") {
            setStyle(STYLE_NO_TITLE, 2131755188)
        }
        super.onCreate(savedInstanceState)
    }
    /**
     * The coroutine runs on the main dispatcher, so the toast, dismiss and view updates after
     * await happen on the UI thread, while bg does the fetch elsewhere.
     */
    fun loadBoards(): Deferred<Unit> = GlobalScope.async(Dispatchers.Main) {
        // Fetching and NSFW filtering both run off the UI thread
        val boards = bg {
            val boardsUnfiltered = ChanRegistry.forName(chan!!).getBoards()
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val showNsfw = prefs.getBoolean("show_nsfw_boards", false)
            // With show_nsfw_boards false, which is the default, only boards whose sfw flag is
            // true are kept; a null fetch result stays null.
            if (!showNsfw) {
                boardsUnfiltered?.filter{b->b.sfw}
            } else {
                boardsUnfiltered
            }
        }
        // A null result is treated as a failed fetch, so the dialog closes instead of showing a
        // list.
        if (boards.await() == null) {
            toast("Couldn't connect. Check your connection, and please try again later").show()
            dismiss()
            view!!.findViewById<ProgressBar>(R.id.boardLoading).visibility = View.GONE
            return@async
        }
        // The local copy lets the null check smart-cast rv, since the property itself is mutable.
        val rv = recyclerView
        if (rv == null) {
            view!!.findViewById<ProgressBar>(R.id.boardLoading).visibility = View.GONE
            return@async
        }
        // A new adapter replaces the placeholder, so adapter.boards in the handlers reflects the
        // filtered list.
        rv.adapter = (AddBoardListFragmentAdapter(boards.await()!!))
        view!!.findViewById<ProgressBar>(R.id.boardLoading).visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(2131427366, container, false)
        view?.findViewById<Button>(R.id.closeButton)?.onClick {
            dismiss()
        }

        view?.findViewById<Button>(R.id.addAllButton)?.onClick {
            val adapter = recyclerView?.adapter as AddBoardListFragmentAdapter
            val newBoards  = adapter.boards
            if (newBoards.count() == 0) {
                activity.toast("No boards to add!").show()
            } else {
                // With 12 loaded boards the prompt reads "Add 12 boards?", and nothing is added
                // until the yes button is pressed.
                alert("Add ${newBoards.count()} boards?") {
                    yesButton {
                        val act = activity as MainActivity
                        act.addBoards(newBoards, chan!!)
                        dismiss()
                    }
                    noButton {  }
                }.show()
            }
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val showNsfw = prefs.getBoolean("show_nsfw_boards", false)
        // The note about hidden NSFW boards stays visible only when they are actually filtered
        // out.
        if (showNsfw) {
            val nsfwText = view.findViewById<TextView>(R.id.nsfwHiddenText)
            nsfwText.visibility = View.GONE
        }
        recyclerView = view?.findViewById(R.id.boardListRecycler)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        // An empty adapter goes in first so the tap and add-all handlers find zero boards, not a
        // missing adapter, before loading completes.
        recyclerView?.adapter = (AddBoardListFragmentAdapter(listOf()))
        recyclerView?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        // The returned Deferred is not awaited, so the view is returned at once and the list fills
        // in later.
        loadBoards()
        return view
    }
}
