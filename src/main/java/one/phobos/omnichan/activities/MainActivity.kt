/*
 * Shows the user's saved boards in a RecyclerView, as a list or as a grid depending on the
 * "show_as_list" preference, and lets the user add, drag to reorder, swipe to remove, sort and
 * clear them. Boards are read from the database off the main thread by loadSavedBoards and handed
 * to setBoards, which swaps in a new BoardListAdapter. Adding and removing update both the
 * database and the adapter and log an analytics event. Reordering changes only the adapter and
 * sets orderChanged, and positions are written back in onStop or before a layout switch. Switching
 * layout saves the preference and restarts the activity.
 */
package one.phobos.omnichan.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import one.phobos.omnichan.R
import one.phobos.omnichan.adapters.BoardListAdapter
import one.phobos.omnichan.adapters.ChanAdapter
import one.phobos.omnichan.api.ChanEnum
import one.phobos.omnichan.api.ChanRegistry
import one.phobos.omnichan.databases.getDatabase
import one.phobos.omnichan.fragments.AddBoardListFragment
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.ChanBoardListItem
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.include
import org.jetbrains.anko.info

class MainActivity : NavDrawerActivity(), NavigationView.OnNavigationItemSelectedListener, AnkoLogger {
    private var touchHelper: ItemTouchHelper? = null
    /**
     * True while the adapter order may differ from the stored positions, after a drag or an
     * alphabetize; cleared once every index has been written back to the database.
     */
    private var orderChanged: Boolean = false
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Ids of the layout menu items added in code by onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private val listViewMenuId = 1133
    private val gridViewMenuId = 3311

    /**
     * Called from the drag callback so that onStop knows positions must be persisted.
     */
    fun setOrderChanged(value: Boolean) {
        orderChanged = value
    }

    /**
     * Copies the ChanTheme style's colors and theme name into the default shared preferences; a
     * missing color attribute is stored as 0. onCreate calls this only while "theme_name" is empty
     * or absent. The typed array is recycled only after every value has been read.
     */
    fun saveThemeColors() {
        val a = obtainStyledAttributes(R.style.ChanTheme, R.styleable.ChanTheme)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs?.edit()?.apply {
            putInt("background_color", a.getColor(R.styleable.ChanTheme_background_color, 0))
            putInt("card_color", a.getColor(R.styleable.ChanTheme_card_color, 0))
            putInt("subject_color", a.getColor(R.styleable.ChanTheme_subject_color, 0))
            putInt("reply_color", a.getColor(R.styleable.ChanTheme_reply_color, 0))
            putInt("quote_color", a.getColor(R.styleable.ChanTheme_quote_color, 0))
            putInt("rquote_color", a.getColor(R.styleable.ChanTheme_rquote_color, 0))
            putInt("exposed_color", a.getColor(R.styleable.ChanTheme_exposed_color, 0))
            putInt("text_color", a.getColor(R.styleable.ChanTheme_text_color, 0))
            putInt("url_color", a.getColor(R.styleable.ChanTheme_url_color, 0))
            putString("theme_name", a.getString(R.styleable.ChanTheme_theme_name))
            apply()
        }
        a.recycle()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val showAsList = prefs.getBoolean("show_as_list", true)
        if (!showAsList) {
            // Recalculate the grid columns for the new width
            val metrics = resources.displayMetrics
            // Column count is the screen width divided by 150dp in pixels, using integer division;
            // for example, 1080px at density 3 gives 1080 / 450 = 2 columns.
            val width = (metrics.widthPixels / dip(150))
            findViewById<RecyclerView>(R.id.board_list).layoutManager = GridLayoutManager(this, width)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val showAsList = prefs.getBoolean("show_as_list", true)

        // List mode allows only vertical drags plus a left swipe to remove. Grid mode allows drags
        // in all four directions and has no swipe.
        val dragFlags = if (showAsList) ItemTouchHelper.UP or ItemTouchHelper.DOWN else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = if (showAsList) ItemTouchHelper.LEFT else 0
        val callback = object : ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {
            override fun onMove(recyclerView: RecyclerView?,
                                viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                // If a holder is missing, its position falls back to 0.
                val fromPos = viewHolder?.adapterPosition ?: 0
                val toPos = target?.adapterPosition ?: 0

                // Returning false tells ItemTouchHelper that nothing moved, so orderChanged is
                // left as it was.
                if (fromPos == toPos) {
                    return false
                }

                val boards = recyclerView?.adapter as? BoardListAdapter

                // Only the adapter order changes here; stored positions are updated later from the
                // adapter's final order.
                boards?.moveItem(fromPos, toPos)
                this@MainActivity.setOrderChanged(true)
                return true
            }

            // The swiped row is already off screen. The adapter and the database lose it only on
            // OK. Cancel, or dismissing the dialog, rebinds the row with notifyItemChanged so it
            // comes back.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, swipeDir: Int) {
                // ask before removing the swiped board
                val position = viewHolder?.adapterPosition
                alert(getString(R.string.remove_board)) {
                    positiveButton(android.R.string.ok) {
                        val view = findViewById<RecyclerView>(R.id.board_list)
                        val adapter = view.adapter as BoardListAdapter
                        // The adapter returns the item it removed, which removeBoard then deletes
                        // from the database and logs.
                        val item = adapter.removeBoard(position)
                        this@MainActivity.removeBoard(item!!)
                    }
                    negativeButton(android.R.string.cancel) {
                        findViewById<RecyclerView>(R.id.board_list).adapter!!.notifyItemChanged(position!!)
                    }
                    onCancelled {
                        findViewById<RecyclerView>(R.id.board_list).adapter!!.notifyItemChanged(position!!)
                    }
                }.show()
            }

        }
        // Kept in a field because setBoards hands this same helper to every new adapter it
        // creates.
        touchHelper = ItemTouchHelper(callback)

        touchHelper!!.attachToRecyclerView(findViewById(R.id.board_list))

        if (showAsList) {
            findViewById<RecyclerView>(R.id.board_list).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.board_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        } else {
            // Calculate width
            val metrics = resources.displayMetrics
            val width = (metrics.widthPixels / dip(150))
            findViewById<RecyclerView>(R.id.board_list).layoutManager = GridLayoutManager(this, width)
        }

        // An empty adapter is set first so the list exists before the asynchronous load finishes;
        // loadBoards later replaces it through setBoards.
        findViewById<RecyclerView>(R.id.board_list).adapter = BoardListAdapter(ArrayList<ChanBoardListItem>(), touchHelper!!, showAsList)

        loadBoards()
        // Any exception from installing the toolbar as the action bar is swallowed, and setup
        // continues.
        try {
            setSupportActionBar(findViewById(R.id.toolbar))
        } catch (e: Exception) {
        }

        if (prefs.getString("theme_name", "") == "") {
            saveThemeColors()
        }

        // A single ChanAdapter is reused as the spinner adapter for every add-board dialog.
        val adapter = ChanAdapter(this)
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_add)
        // Opens a dialog with a chan spinner and a board-name field. The keyboard is forced open
        // when the field takes focus and hidden again on every button and on cancel.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            alert {
                title = getString(R.string.add_board)
                customView {
                    include<View>(R.layout.dialog_add_board) {
                        val spinner = findViewById<Spinner>(R.id.spinner)
                        spinner.adapter = adapter
                        val editText = findViewById<EditText>(R.id.board_text)
                        if (editText.requestFocus()) {
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        }
                        // Instead of typing a name, the user can open AddBoardListFragment for the
                        // selected chan's title.
                        neutralPressed(resources.getString(R.string.show_boards)) {
                            inputManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                            val chan = spinner.selectedItem as ChanEnum
                            AddBoardListFragment.newInstance(chan.title).show(fragmentManager, "addboard")
                        }
                        positiveButton(android.R.string.ok) {
                            inputManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                            // checkAndAdd runs asynchronously, so the dialog closes before the
                            // board title has been looked up.
                            checkAndAdd(findViewById<EditText>(R.id.board_text).text.toString(), spinner.selectedItem as ChanEnum)
                        }
                        negativeButton(android.R.string.cancel) {
                            // close keyboard
                            inputManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                        }
                        onCancelled {
                            info("closing")
                            inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                            findViewById<EditText>(R.id.board_text).clearFocus()
                        }
                    }
                }
            }.show()
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        setupBookmarkClearButton()
    }

    /**
     * Each board's index in the adapter becomes its stored position, so the order the user
     * arranged survives the next load.
     */
    override fun onStop() {
        if (orderChanged) {
            val adapter = findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
            adapter.chanBoards.forEachIndexed({ idx: Int, chanBoard : ChanBoardListItem -> getDatabase(this).updateBoardPosition(chanBoard, idx)})
            orderChanged = false
        }
        super.onStop()
    }

    /**
     * Normalizes the typed name, fetches its title on a background thread and then calls addBoard
     * on the main thread. A null title makes addBoard show the failure toast and store nothing.
     * The returned Deferred lets a caller await completion.
     */
    fun checkAndAdd(board: String, chan: ChanEnum): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Main) {
            val editedBoard = board.replace("".toRegex(), "").lowercase()
            val title = bg { ChanRegistry.forChan(chan).getBoardTitle(editedBoard) }.await()
            addBoard(editedBoard, chan, title) // either null or string
        }
    }

    /**
     * Works from the highest position down, so each adapter removal leaves the lower indices still
     * valid. For example, with positions 2 and 5, removing 5 first keeps the row at 2 where it
     * was. A board whose position is not below the current item count is deleted only from the
     * database.
     */
    fun removeBoards(boards: List<ChanBoardListItem>) {
        val sorted = boards.sortedByDescending { cb: ChanBoardListItem -> cb.position }
        for (b in sorted) {
            getDatabase(this).deleteBoard(b)
            if (b.position < findViewById<RecyclerView>(R.id.board_list).adapter!!.itemCount) {
                (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).removeBoard(b.position)
            }
        }
    }

    /**
     * Deletes every stored board, then resets the adapter to an empty list if any rows remain. The
     * undo button re-adds each board through addBoard, which appends it at the end of the list
     * using its stored title.
     */
    fun clearBoards() {
        val boards = loadSavedBoards()
        removeBoards(boards)
        if (findViewById<RecyclerView>(R.id.board_list).adapter!!.itemCount > 0) {
            setBoards(ArrayList<ChanBoardListItem>())
        }

        SuperActivityToast.create(this@MainActivity, Style(), 2)
                .setButtonText("UNDO")
                .setOnButtonClickListener("remove_all_boards", null, object : SuperActivityToast.OnButtonClickListener {
                    override fun onClick(view: View?, token: Parcelable?) {
                        // add the removed boards back
                        for (b: ChanBoardListItem in boards) {
                            // Stored names look like "/name/". The slashes are stripped because
                            // addBoard wraps the name in slashes again.
                            this@MainActivity.addBoard(b.board.replace("/", ""), b.chanEnum, b.title)
                        }
                    }
                })
                .setText(boards.size.toString() + " boards removed")
                .setDuration(3500)
                .setAnimations(4)
                .show()
    }

    /**
     * Bulk add: positions continue from the current item count, so with 3 rows already shown, two
     * new boards get positions 3 and 4. A single analytics event labelled "All Boards" is logged
     * rather than one event per board.
     */
    fun addBoards(boards: List<ChanBoard>, chan: String) {
        val params = Bundle()
        params.putString("board_id", "All Boards")
        params.putString("chan", chan)
        params.putString("board_title", "All Boards")
        mFirebaseAnalytics.logEvent("add_board", params)
        val offset = findViewById<RecyclerView>(R.id.board_list).adapter!!.itemCount
        val list = ArrayList<ChanBoardListItem>(boards.size)
        for ((index, board) in boards.withIndex()) {
            // title can be null
            list.add(ChanBoardListItem(index + offset,
                    "/" + board.board + "/",
                    board.title ?: "",
                    chan
            ))
        }
        // The new rows are stored before being shown, so the undo action's removeBoards call can
        // delete them from the database again.
        getDatabase(this).insertBoards(list)


        (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).addBoards(list)
        SuperActivityToast.create(this@MainActivity, Style(), 2)
                .setButtonText("UNDO")
                .setOnButtonClickListener("undo_add_boards", null, object : SuperActivityToast.OnButtonClickListener {

                    override fun onClick(view: View?, token: Parcelable?) {
                        removeBoards(list)
                    }
                })
                .setText(list.size.toString() + " boards added")
                .setDuration(3500)
                .setAnimations(4)
                .show()
    }

    /**
     * A null title counts as a failed lookup: nothing is stored and a failure toast is shown. The
     * analytics event is logged either way, with an empty title on failure.
     */
    fun addBoard(board: String, chan: ChanEnum, title: String?) {
        val params = Bundle()
        params.putString("board_id", board)
        params.putString("chan", chan.title)
        params.putString("board_title", title?: "")
        mFirebaseAnalytics.logEvent("add_board", params)
        if (title != null) {
            val boardItem = ChanBoardListItem(
                    findViewById<RecyclerView>(R.id.board_list).adapter!!.itemCount, // position at the end of the list
                    "/" + board + "/",
                    title,
                    chan.title
            )
            getDatabase(this).insertBoard(boardItem)
            (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).addBoard(boardItem)
            val toastMsg = getString(R.string.board_add_success)
            Toast.makeText(this@MainActivity, toastMsg, Toast.LENGTH_SHORT).show()
        } else {
            val toastMsg = getString(R.string.board_add_fail)
            Toast.makeText(this@MainActivity, toastMsg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only deletes the board from the database and logs the event; the caller must remove the row
     * from the adapter, as onSwiped does before calling this.
     */
    fun removeBoard(board: ChanBoardListItem) {
        getDatabase(this).deleteBoard(board)
        val params = Bundle()
        params.putString("board_id", board.board)
        params.putString("chan", board.chan)
        params.putString("board_title", board.title)
        mFirebaseAnalytics.logEvent("remove_board", params)
    }

    /**
     * Marks the first run as done and also sets the update flag, so a new user is not shown the
     * update dialog afterwards. The work is posted with runOnUiThread because loadSavedBoards
     * reaches this from a background thread.
     */
    fun showFirstRunDialog () {
        runOnUiThread {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
            prefs.edit().putBoolean("hasRunBefore", true).apply()
            prefs.edit().putBoolean("update_1_23_1", true).apply()
            alert {
                title = getString(R.string.first_run_title)
                message = getString(R.string.first_run_message)
                positiveButton(getString(R.string.agree)) {}
            }.show()
        }

    }

    /**
     * Posted to the UI thread for the same reason as the first-run dialog. It sets its flag first,
     * so it appears only once.
     */
    fun showUpdateDialog () {
        runOnUiThread {
            val prefs2 = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
            prefs2.edit().putBoolean("update_1_23_1", true).apply()
            alert {
                title = ""
                message = ""
                positiveButton(getString(R.string.got_it)) {}
            }.show()
        }
    }

    /**
     * Each returned item is also inserted into the database, so the next load reads it from
     * storage instead.
     */
    fun defaultBoards() : List<ChanBoardListItem> {
        val l = listOf<ChanBoardListItem>()
        l.forEach { board -> getDatabase(this).insertBoard(board) }
        return l
    }

    /**
     * Runs on a background thread when called from loadBoards. If the database is empty, it uses
     * the default boards and shows the first-run dialog until that has run once. Otherwise it
     * shows the update dialog until its flag is set.
     */
    fun loadSavedBoards() : ArrayList<ChanBoardListItem> {
        var boards = getDatabase(this).getBoardList()
        if (boards.isEmpty()) {
            boards = ArrayList(defaultBoards())

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("hasRunBefore", false)) {
                showFirstRunDialog()
            }
        }  else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("update_1_23_1", false)) {
                showUpdateDialog()
            }
            //check if version was updated if there are saved boards
        }
        return boards as ArrayList<ChanBoardListItem>
    }

    /**
     * The database read happens on a background thread through Anko's bg. The adapter is replaced
     * back on the main thread once the read completes.
     */
    fun loadBoards() : Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Main) {
            val run = bg { loadSavedBoards() }
            setBoards(run.await())
        }
    }

    /**
     * Offers only the other layout: list mode adds a "Grid view" item, and grid mode adds a "List
     * view" item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main_boards, menu)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val showAsList = prefs.getBoolean("show_as_list", true)
        if (showAsList) {
            // add grid view menu
            menu.add(Menu.NONE, gridViewMenuId, Menu.NONE, "Grid view")
        } else {
            menu.add(Menu.NONE, listViewMenuId, Menu.NONE, "List view")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_edit) {
            val msg = getString(R.string.board_edit_how_to)
            alert (msg) {
                positiveButton(android.R.string.ok) {}
            }.show()
            return true
        }

        // sortBoards reorders the adapter only; setting the flag ensures the new order is
        // persisted later.
        if (item.itemId == R.id.alphabetize) {
            (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).sortBoards()
            orderChanged = true

        } else if (item.itemId == listViewMenuId) {
            // Pending order changes are saved before finishing, because the restarted activity
            // reloads positions from the database and reads the new layout preference in onCreate.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().putBoolean("show_as_list", true).apply()
            if (orderChanged) {
                val adapter = findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
                adapter.chanBoards.forEachIndexed({ idx: Int, chanBoard : ChanBoardListItem -> getDatabase(this).updateBoardPosition(chanBoard, idx)})
                orderChanged = false
            }
            finish()
            startActivity(intent)
        } else if (item.itemId == gridViewMenuId) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().putBoolean("show_as_list", false).apply()
            if (orderChanged) {
                val adapter = findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
                adapter.chanBoards.forEachIndexed({ idx: Int, chanBoard : ChanBoardListItem -> getDatabase(this).updateBoardPosition(chanBoard, idx)})
                orderChanged = false
            }
            finish()
            startActivity(intent)
        } else if (item.itemId == R.id.action_clear_boards) {
            clearBoards()
        }

        // Every item, handled above or not, is still passed to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a new adapter instead of updating the old one, so the current layout preference is
     * applied. It needs touchHelper to have been created by onCreate.
     */
    fun setBoards(chanBoards: ArrayList<ChanBoardListItem>) {
        val touchHelper = touchHelper!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val showAsList = prefs.getBoolean("show_as_list", true)
        val adapter = BoardListAdapter(chanBoards, touchHelper, showAsList)

        findViewById<RecyclerView>(R.id.board_list).adapter = adapter
        findViewById<RecyclerView>(R.id.board_list).adapter!!.notifyDataSetChanged()
    }

}
