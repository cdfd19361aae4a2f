/*
 * Builds the leanback TV home browse screen. It seeds two fixed rows (latest and top downloads),
 * fetches the server's category list and the first fifteen apps of each row on the IO dispatcher,
 * then draws the rows on the main thread. The shared SparseArray `categories` carries the data
 * through every step: loadCategoriesAndApps fills it, setUpRows turns each entry into a header row
 * with a fresh adapter and appends a manage-apps entry, and addRowItems fills those adapters with
 * cards. Clicks open app details, category lists or the manage screens, and selecting an app card
 * swaps the window background for its feature image. onViewCreated must run first because it
 * creates `categories` and the background manager.
 */
package com.syleria.tv.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.activities.SettingsPreferences
import com.syleria.models.AppInfo
import com.syleria.tv.model.TvCategory
import com.syleria.tv.model.TvCustomHeaderItem
import com.syleria.tv.model.TvManageAppsItem
import com.syleria.tv.model.TvSeeMoreItem
import com.syleria.tv.presenter.TvCardPresenter
import com.syleria.tv.presenter.TvHeaderItemPresenter
import com.syleria.tv.presenter.TvManageAppsItemPresenter
import com.syleria.tv.ui.activity.TvAppsListActivity
import com.syleria.tv.ui.activity.TvBaseActivity
import com.syleria.tv.ui.activity.TvMyAppsActivity
import com.syleria.tv.ui.activity.TvMyDownloadsActivity
import com.syleria.tv.ui.activity.TvRollbackActivity
import com.syleria.tv.ui.activity.TvSearchActivity
import com.syleria.tv.ui.activity.TvUpdatesActivity
import com.syleria.util.DatabaseHelper
import com.syleria.util.Utils
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as its own click and selection listener; both are registered in onViewCreated.
 */
class TvMainFragment : BrowseSupportFragment(), OnItemViewSelectedListener,
    OnItemViewClickedListener {
    /**
     * Keys are row positions, not server ids. Keys 0 and 1 hold latest and top, and keys from 2
     * hold server categories in response order. After setUpRows, the manage-apps entry sits one
     * key past a gap, at the key equal to size(). Example: 3 server categories give keys 0..4, and
     * manage-apps goes to key 6, so size() becomes 6.
     */
    private var categories: SparseArray<TvCategory>? = null

    /**
     * Set in initBackground, released in onStop and cleared in onDestroy; the `!!` uses in
     * onItemSelected and onStop expect it to be set.
     */
    private var backgroundManager: BackgroundManager? = null

    /**
     * Shown whenever the selected item is not an app with a feature image URL.
     */
    private var defaultBackground: Drawable? = null
    /**
     * The feature image download of the last selected card, cancelled on the next selection so a
     * late one can't replace the newer background.
     */
    private var backgroundJob: Job? = null
    /**
     * Set by setUpRows and reused by addRowItems for the Updates shortcut label, so setUpRows must
     * run before that label is built.
     */
    private var numUpdates = 0

    /**
     * The positive button opens the same screen, with the same extra, as the Updates shortcut in
     * the manage-apps row.
     */
    private fun showUpdatesDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.dialog_updates_available))
        builder.setPositiveButton(R.string.updates) { dialog: DialogInterface, id: Int ->
            dialog.dismiss()
            val intent = Intent(context, TvUpdatesActivity::class.java)
            intent.putExtra("updates", true)
            startActivity(intent)
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, id: Int ->
            dialog.dismiss()
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        // The dialog is shown only while an activity is attached and not finishing; otherwise it
        // is built and dropped.
        if (activity != null && !requireActivity().isFinishing) {
            dialog.show()
        }
    }

    /**
     * Rebuilds the whole browse adapter from categories. Each entry gets a header, with an icon
     * chosen by its category id, and a new empty card adapter that replaces any earlier one, so
     * cards must be added afterwards, as addRowItems does. Does nothing without a context.
     */
    private fun setUpRows() {
        val context = context
        if (context != null) {
            val rowsAdapter =
                ArrayObjectAdapter(ListRowPresenter())

            // Reads by key, so it relies on keys 0..size-1 all existing. That holds only before
            // the manage-apps entry is added, which is why refreshUpdates removes that entry
            // before rebuilding.
            for (i in 0 until categories!!.size()) {
                val category = categories!![i]
                val header = TvCustomHeaderItem(category.id.toLong(), category.name)
                // Any id not listed falls to the generic circular icon.
                when (category.id) {
                    0 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.latest)

                    1 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.top)

                    521 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.communication)

                    522 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.tools)

                    523 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.games)

                    524 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.multimedia)

                    525 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.productivity)

                    607 -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.lifestyle)

                    else -> header.icon =
                        ContextCompat.getDrawable(context, R.drawable.vector_circular_shape)
                }

                val listRowAdapter = ArrayObjectAdapter(TvCardPresenter())
                category.adapter = listRowAdapter
                rowsAdapter.add(ListRow(header, category.adapter))
            }

            // My apps row
            val categoryMyApps = TvCategory()
            val textMisApps: String
            numUpdates = Utils.getNumUpdatesAvailable(context)
            // The dialog appears only when updates are pending and one of them is for this app
            // itself; it can appear again on every rebuild, including one from refreshUpdates.
            textMisApps = if (numUpdates > 0) {
                if (isUpdateAvailable) {
                    showUpdatesDialog()
                }
                " ($numUpdates)"
            } else {
                ""
            }
            categoryMyApps.name = getString(R.string.manage_apps) + textMisApps
            // Using size()+1 leaves key size() empty. After the put, size() grows by one and
            // equals this key, which is how addRowItems and refreshUpdates find the entry with
            // categories[categories.size()].
            categoryMyApps.id = categories!!.size() + 1
            categories!!.put(categoryMyApps.id, categoryMyApps)
            val myAppsHeader = TvCustomHeaderItem(
                categoryMyApps.id.toLong(), categoryMyApps.name
            )
            myAppsHeader.icon =
                ContextCompat.getDrawable(context, R.drawable.ico_confi_app)
            val myAppsPresenter = TvManageAppsItemPresenter()
            categoryMyApps.adapter =
                ArrayObjectAdapter(myAppsPresenter)
            rowsAdapter.add(ListRow(myAppsHeader, categoryMyApps.adapter))
            // Replaces the previous browse adapter, so earlier rows and their cards are dropped.
            setAdapter(rowsAdapter)
        }
    }

    /**
     * Fetches the app's full record on IO. Its data object is merged into appInfo only when the
     * response reports success 1 and has data; any failure is printed and ignored. Either way, the
     * detail screen then opens on the main thread with whatever appInfo holds.
     */
    private suspend fun loadAppDetails(appInfo: AppInfo, viewHolder: Presenter.ViewHolder) {
        withContext(UptodownApp.ioDispatcher) {
            var success = 0
            var dataAppInfo: JSONObject? = null
            try {
                //Load details from WS
                val context = requireContext()
                val wsHelper = ApiClient(context)
                val response = wsHelper.getProgram(appInfo.appId)
                if (!response.isError && response.json != null) {
                    val json = response.json!!
                    // Check the success
                    val jsonResponse = JSONObject(json)
                    // Get first success attribute
                    if (jsonResponse.has("success")) {
                        success = jsonResponse.getInt("success")
                    }
                    if (jsonResponse.has("data")) {
                        dataAppInfo = jsonResponse.getJSONObject("data")
                    }
                    if (success == 1 && dataAppInfo != null) {
                        appInfo.addDataFromJSONObject(dataAppInfo)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(UptodownApp.mainDispatcher) {
                //Load detail activity
                if (activity != null) {
                    // The cast expects a TvBaseActivity host; any other host throws, and the
                    // exception is caught and printed.
                    try {
                        (activity as TvBaseActivity).startTvAppDetail(appInfo, viewHolder)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Runs on IO and mutates categories, then hands drawing to the main thread through
     * addRowItems.
     */
    private suspend fun loadCategoriesAndApps() {
        withContext(UptodownApp.ioDispatcher) {
            try {
                //Load categories
                val wsHelper = ApiClient(requireActivity())
                val categoriesResponse = wsHelper.getCategories()
                if (!categoriesResponse.isError && categoriesResponse.json != null) {
                    val json = categoriesResponse.json!!
                    if (json.isNotEmpty()) {
                        // Check the success
                        val jsonResponse = JSONObject(json)
                        // Get first success attribute
                        var success = 0
                        if (jsonResponse.has("success")) {
                            success = jsonResponse.getInt("success")
                        }
                        // A missing success attribute counts as 0, so no server categories are
                        // added and only the two seeded rows load.
                        if (success == 1) {
                            if (jsonResponse.has("data")) {
                                val dataArray = jsonResponse.getJSONArray("data")
                                var i = 0
                                val l = dataArray.length()
                                while (i < l) {
                                    val obj = dataArray.getJSONObject(i)
                                    val category = TvCategory()
                                    if (obj.has("nombre")) {
                                        category.name = obj.getString("nombre")
                                    }
                                    if (obj.has("id")) {
                                        category.id = obj.getInt("id")
                                    }
                                    // Stored by position (i+2) rather than by server id, so keys
                                    // stay contiguous for the index loops; the server id stays in
                                    // category.id for fetching and icons.
                                    categories!!.put(i + 2, category)
                                    i++
                                }
                            }
                        }
                    }
                }

                //Load categories top content
                var i = 0
                // Runs even when the category list failed, so the seeded rows still load. An
                // exception in any row ends the loop, but the rows already filled are still drawn.
                while (i < categories!!.size()) {
                    val currentSizeListApps = categories!![i].apps.size
                    // The offset is the number of apps already held, 0 on first load, so each row
                    // receives its first 15. Key 0 uses the recent feed, key 1 the top feed, and
                    // every other key the top list for its server category id.
                    val categoryWsResponse = when (i) {
                        0 -> wsHelper.getRecent(15, currentSizeListApps)
                        1 -> wsHelper.getTop(15, currentSizeListApps)
                        else -> wsHelper.getTopByCategory(
                            categories!![i].id,
                            15,
                            currentSizeListApps
                        )
                    }
                    if (!categoryWsResponse.isError && categoryWsResponse.json != null) {
                        val json = categoryWsResponse.json!!
                        // Check the success
                        val jsonResponse = JSONObject(json)
                        // Get first success attribute
                        var success = 0
                        if (jsonResponse.has("success")) {
                            success = jsonResponse.getInt("success")
                        }
                        // Get right apps
                        var jsonArrayApps: JSONArray? = null
                        if (jsonResponse.has("data")) {
                            jsonArrayApps = jsonResponse.getJSONArray("data")
                        }
                        if (success == 1 && jsonArrayApps != null) {
                            var y = 0
                            val size = jsonArrayApps.length()
                            while (y < size) {
                                val jsonAppInfo = jsonArrayApps.getJSONObject(y)
                                val appInfo = AppInfo.fromJSONObject(jsonAppInfo)
                                categories!![i].apps.add(appInfo)
                                val urlIcon = appInfo.iconoWithParams
                                // fetch() pulls the icon into Picasso's cache without a target, so
                                // the card icons can load from cache when drawn.
                                Picasso.get().load(urlIcon).fetch()
                                y++
                            }
                        }
                    }
                    i++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Row adapters drive views, so drawing switches to the main dispatcher.
            withContext(UptodownApp.mainDispatcher) {
                // Draw categories
                addRowItems()
            }
        }
    }

    /**
     * Checks whether a newer version of this app is stored in the updates database.
     *
     * This function retrieves the version code of the currently installed app and compares it
     * to the update information stored in the database for the app's package name.
     *
     * @return `true` if a newer version is available; `false` otherwise.
     */
    private val isUpdateAvailable: Boolean
        get() {
            var available = false
            val context = context
            if (context != null) {
                val dbManager = DatabaseHelper.getInstance(context)
                // The database is opened and closed around this single read.
                dbManager.open()
                val update = dbManager.getUpdate(context.packageName)
                dbManager.close()
                val currentApp = UptodownApp.getVersionCode(context)
                // A missing update row or a null version code gives false. Example: a stored 120
                // against an installed 118 gives true; equal codes give false.
                if (update?.versionCode?.toLong() != null && update.versionCode!!
                        .toLong() > currentApp
                ) {
                    available = true
                }
            }
            return available
        }

    /**
     * Once the rows are drawn, draws them again from the apps loaded, with the updates stored now.
     */
    fun refreshUpdates() {
        // Returns when onViewCreated has not yet created the map.
        val loaded = categories ?: return
        // The manage-apps entry, which setUpRows adds again.
        if (loaded[loaded.size()] != null) {
            loaded.remove(loaded.size())
            addRowItems()
        }
    }

    /**
     * Fills the empty adapters that setUpRows creates. Each category row gets its loaded apps plus
     * a see-more card, and the manage-apps row gets five shortcuts. Any exception, such as
     * requireContext failing while detached, is printed and leaves the rows as far as they were
     * filled.
     */
    fun addRowItems() {
        try {
            // A single tinted drawable instance is shared by every see-more card.
            val plusDrawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.vector_plus)!!
            val apkColor = ContextCompat.getColor(requireContext(), R.color.azul_xapk)
            // Uses setTint on Lollipop and later. On older versions it calls mutate() first, so
            // the colour filter does not change the state shared with other drawables from this
            // resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(plusDrawable, apkColor)
            } else {
                plusDrawable.mutate().setColorFilter(apkColor, PorterDuff.Mode.SRC_IN)
            }

            // Categories
            setUpRows()
            // size()-1 leaves out the manage-apps entry that setUpRows just appended. Example:
            // keys 0..4 plus 6 give size 6, so i runs over 0..4.
            for (i in 0 until categories!!.size() - 1) {
                val category = categories!![i]
                val currentSizeListApps = categories!![i].apps.size
                for (y in 0 until currentSizeListApps) {
                    category.adapter!!.add(categories!![i].apps[y])
                }
                val itemSeeMore = TvSeeMoreItem()
                itemSeeMore.categoryId = category.id
                itemSeeMore.categoryName = category.name
                itemSeeMore.drawable = plusDrawable
                category.adapter!!.add(itemSeeMore)
            }

            //My apps
            val categoryMyApps = categories!![categories!!.size()]
            val itemUpdates = TvManageAppsItem()
            // These ids, 0 to 4, must match the branches of onItemClicked.
            itemUpdates.id = 0
            val textUpdates = if (numUpdates > 0) {
                " ($numUpdates)"
            } else {
                ""
            }
            itemUpdates.name = getString(R.string.updates) + textUpdates
            // Each shortcut uses a vector icon on Lollipop and later, and a raster one below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemUpdates.drawableId = R.drawable.vector_refresh_page_arrow_button
            } else {
                itemUpdates.drawableId = R.drawable.tv_ic_updates
            }
            categoryMyApps.adapter!!.add(itemUpdates)
            val itemMyApps = TvManageAppsItem()
            itemMyApps.id = 1
            itemMyApps.name = getString(R.string.mis_apps_title)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemMyApps.drawableId = R.drawable.vector_wrapped_gift
            } else {
                itemMyApps.drawableId = R.drawable.tv_ic_myapps
            }
            categoryMyApps.adapter!!.add(itemMyApps)
            val itemRollback = TvManageAppsItem()
            itemRollback.id = 2
            itemRollback.name = getString(R.string.rollback_title)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemRollback.drawableId = R.drawable.vector_rollback
            } else {
                itemRollback.drawableId = R.drawable.tv_ic_rollback
            }
            categoryMyApps.adapter!!.add(itemRollback)
            val itemDownloads = TvManageAppsItem()
            itemDownloads.id = 3
            itemDownloads.name = getString(R.string.downloads_title)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemDownloads.drawableId = R.drawable.vector_download_arrow
            } else {
                itemDownloads.drawableId = R.drawable.tv_ic_downloads
            }
            categoryMyApps.adapter!!.add(itemDownloads)
            val itemPreferences = TvManageAppsItem()
            itemPreferences.id = 4
            itemPreferences.name = getString(R.string.settings)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemPreferences.drawableId = R.drawable.vector_settings
            } else {
                itemPreferences.drawableId = R.drawable.tv_ic_confi_app
            }
            categoryMyApps.adapter!!.add(itemPreferences)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Configures branding, headers, listeners and search, attaches the background, seeds the two
     * fixed rows and only then starts the network load that reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // During creation, setup search, click listeners, and our content.
        if (context != null) {
            brandColor = ContextCompat.getColor(requireContext(), R.color.azul_xapk)

            // Headers state
            headersState = HEADERS_ENABLED
            // Back from the rows returns focus to the headers.
            isHeadersTransitionOnBackEnabled = true

            // Set listeners
            onItemViewClickedListener = this
            onItemViewSelectedListener = this

            // Search icon
            setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.tv_search_opaque))
            setOnSearchClickedListener { view: View ->
                startActivity(
                    Intent(
                        activity,
                        TvSearchActivity::class.java
                    )
                )
            }
            badgeDrawable =
                ContextCompat.getDrawable(requireContext(), R.drawable.logo_uptodown)
        }
        // Set initial background
        initBackground()

        //UI settings
        setHeaderPresenterSelector(object : PresenterSelector() {
            // A new presenter is returned for every header item.
            override fun getPresenter(item: Any?): Presenter {
                return TvHeaderItemPresenter()
            }
        })
        // A fresh map is made each time the view is created, so data from an earlier view is
        // discarded. Keys 0 and 1 must be the latest and top rows, because loadCategoriesAndApps
        // picks their feeds by key.
        categories = SparseArray()
        val categoryLatest = TvCategory()
        categoryLatest.name = getString(R.string.the_latest_title)
        categoryLatest.id = 0
        categories!!.put(0, categoryLatest)
        val categoryTopPrograms = TvCategory()
        categoryTopPrograms.name = getString(R.string.top_downloads_title)
        categoryTopPrograms.id = 1
        categories!!.put(1, categoryTopPrograms)
        // Launched in a new scope on the IO dispatcher; loadCategoriesAndApps moves to the main
        // thread itself for drawing.
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            loadCategoriesAndApps()
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Dispatches on the item's type: app card, manage-apps shortcut or see-more card; other
        // types are ignored.
        if (item is AppInfo) {
            if (itemViewHolder != null) {
                // cached 0 means the details are not loaded, so they are fetched before the detail
                // screen opens; any other value opens it at once.
                if (item.cached == 0) {
                    CoroutineScope(UptodownApp.ioDispatcher).launch {
                        loadAppDetails(item, itemViewHolder)
                    }
                } else {
                    if (activity != null) {
                        (activity as TvBaseActivity).startTvAppDetail(item, itemViewHolder)
                    }
                }
            }
        } else if (item is TvManageAppsItem) {
            // Ids are assigned in addRowItems; unknown ids do nothing.
            when (item.id) {
                0 -> {
                    val intentUpdate = Intent(context, TvUpdatesActivity::class.java)
                    intentUpdate.putExtra("updates", true)
                    startActivity(intentUpdate)
                }

                1 -> {
                    val intentMisApps = Intent(context, TvMyAppsActivity::class.java)
                    startActivity(intentMisApps)
                }

                2 -> {
                    val intentRollback = Intent(context, TvRollbackActivity::class.java)
                    intentRollback.putExtra("rollback", true)
                    startActivity(intentRollback)
                }

                3 -> {
                    val intentDownloads = Intent(context, TvMyDownloadsActivity::class.java)
                    startActivity(intentDownloads)
                }

                4 -> {
                    val intentAjustes = Intent(context, SettingsPreferences::class.java)
                    startActivity(intentAjustes)
                }
            }
        } else if (item is TvSeeMoreItem) {
            val intentAppsCategory = Intent(context, TvAppsListActivity::class.java)
            // The category's server id and name go under TvAppsListFragment's extra keys.
            intentAppsCategory.putExtra(TvAppsListFragment.EXTRA_CATEGORY_ID, item.categoryId)
            intentAppsCategory.putExtra(TvAppsListFragment.EXTRA_CATEGORY_NAME, item.categoryName)
            startActivity(intentAppsCategory)
        }
    }

    /**
     * Every selection first cancels the pending background load. An app card with a feature image
     * URL starts a new load, and every other case shows the default background at once.
     */
    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?, item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?, row: Row?
    ) {
        backgroundJob?.cancel()
        if (item is AppInfo) {
            if (item.featureImageUrl != null) {
                val featureUrl = item.featureImageUrl
                val featureUri = Uri.parse(featureUrl)
                if (featureUri != null) {
                    backgroundJob = CoroutineScope(UptodownApp.ioDispatcher).launch {
                        loadBackground(featureUri.toString())
                    }
                } else {
                    backgroundManager!!.drawable = defaultBackground
                }
            } else {
                backgroundManager!!.drawable = defaultBackground
            }
        } else {
            backgroundManager!!.drawable = defaultBackground
        }
    }

    /**
     * Attaches the activity's BackgroundManager to its window. With no activity it is skipped, and
     * backgroundManager stays null.
     */
    private fun initBackground() {
        val activity: Activity? = activity
        if (activity != null) {
            backgroundManager = BackgroundManager.getInstance(activity)
            backgroundManager?.attach(activity.window)
            defaultBackground = ContextCompat.getDrawable(activity, R.drawable.feature_tv)
        }
    }

    /**
     * Picasso's get() blocks until the bitmap arrives, so it runs on IO. A failure is printed, and
     * the current background stays.
     */
    private suspend fun loadBackground(url: String) {
        withContext(UptodownApp.ioDispatcher) {
            try {
                val bitmap = Picasso.get().load(url).get()
                // The background is a view of the window, so it is set on the main thread.
                withContext(UptodownApp.mainDispatcher) { backgroundManager?.setBitmap(bitmap) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        // Cleared so the fragment holds no manager after destruction.
        backgroundManager = null
        super.onDestroy()
    }

    override fun onStop() {
        // release() drops the manager's current background while the fragment is stopped.
        backgroundManager!!.release()
        super.onStop()
    }
}
