/*
 * Shows a five-column Leanback grid of app cards and fills it in pages of up to 75 apps from
 * ApiClient. onCreate reads the list type and title from the activity's intent extras and builds
 * the adapter and grid. onResume starts the first load when the grid is empty and no load is
 * running. Each load parses the JSON on the IO dispatcher, prefetches the icons, then appends the
 * apps on the main dispatcher. The loading flag and loadedCount are shared by the resume and
 * selection paths: the flag blocks a second load while one runs, and the count sets the request
 * offset.
 */
package com.syleria.tv.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.AppInfo
import com.syleria.tv.presenter.TvCardPresenter
import com.syleria.tv.ui.activity.TvBaseActivity
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class TvAppsListFragment : VerticalGridSupportFragment() {
    /**
     * Stays 0, the recent list, unless the intent carries EXTRA_CATEGORY_ID.
     */
    private var listType = 0
    var loading = false
    /**
     * Serves as the offset for the next request; after two full pages it is 150, so the third
     * request asks for 75 apps from offset 150.
     */
    private var loadedCount = 0
    private var adapter: ArrayObjectAdapter? = null
    private var categoryName: String? = null

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private suspend fun loadApps() {
        withContext(UptodownApp.ioDispatcher) {
            loading = true
            var apps: ArrayList<AppInfo>? = null
            try {
                val ws = ApiClient(requireActivity())
                // 0 = recent apps, 1 = top apps, otherwise a category id
                val response = when (listType) {
                    0 -> ws.getRecent(75, loadedCount)
                    1 -> ws.getTop(75, loadedCount)
                    else -> ws.getTopByCategory(listType, 75, loadedCount)
                }
                // The apps list is filled only when the response has no error, has a body, has
                // "success" equal to 1 and has a "data" array; in every other case apps stays
                // null.
                if (!response.isError && response.json != null) {
                    val jsonObject = JSONObject(response.json!!)
                    val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                    var jsonArray: JSONArray? = null
                    if (jsonObject.has("data")) jsonArray = jsonObject.getJSONArray("data")
                    if (success == 1 && jsonArray != null) {
                        apps = ArrayList()
                        for (i in 0 until jsonArray.length()) {
                            val app = AppInfo.fromJSONObject(jsonArray.getJSONObject(i))
                            apps.add(app)
                            // fetch() only warms Picasso's cache so that icons are ready when
                            // cards are bound.
                            Picasso.get().load(app.iconoWithParams).fetch()
                            // Counts each parsed item, so a short page of 40 moves the offset by
                            // 40, not 75.
                            loadedCount++
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            }
            withContext(UptodownApp.mainDispatcher) {
                try {
                    // When apps is null, the !! throws and the catch absorbs it, so the grid stays
                    // as it was and no empty message appears.
                    addApps(apps!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reset on the main thread after the append, so the selection listener sees the
                // new items and loadedCount together.
                loading = false
            }
        }
    }

    private fun startLoading() {
        loading = true
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            loadApps()
        }
    }

    private fun addApps(apps: ArrayList<AppInfo>) {
        apps.indices.forEach { adapter!!.add(apps[it]) }
        // This is true only when nothing has ever been added, which in practice means the first
        // page came back empty.
        if (adapter!!.size() == 0) {
            showMessage(getString(R.string.no_data_available))
        }
    }

    private fun setupGrid() {
        val gridPresenter = VerticalGridPresenter()
        gridPresenter.numberOfColumns = 5
        setGridPresenter(gridPresenter)
        // Handler() binds to the main looper of the calling thread, so the entrance transition
        // starts 500 ms after setup.
        Handler().postDelayed({ startEntranceTransition() }, 500)
        onItemViewClickedListener = ItemClickListener()
        setOnItemViewSelectedListener(ItemSelectListener())
    }

    private fun showMessage(msg: String) {
        val context = activity
        if (context != null && !context.isFinishing) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(msg)
            // The OK button only closes the dialog; nothing is reloaded.
            builder.setPositiveButton(android.R.string.ok) { dialog: DialogInterface, i: Int -> dismissDialog(dialog, i) }
            builder.setCancelable(true)
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayObjectAdapter(TvCardPresenter())
        setAdapter(adapter)
        if (activity != null) {
            val bundle = activity!!.intent.extras
            if (bundle != null) {
                if (bundle.containsKey(EXTRA_CATEGORY_ID)) listType = bundle.getInt(EXTRA_CATEGORY_ID)
                if (bundle.containsKey(EXTRA_CATEGORY_NAME)) categoryName = bundle.getString(EXTRA_CATEGORY_NAME)
            }
        }
        title = categoryName
        // A restored fragment skips the prepared transition.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
        setupGrid()
    }

    override fun onResume() {
        super.onResume()
        // Returning to a grid that already holds cards does not reload it.
        if (!loading && adapter!!.size() == 0) startLoading()
    }

    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                   rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            // Assumes the host activity is a TvBaseActivity, which opens the app's detail screen.
            if (item is AppInfo && activity != null && itemViewHolder != null) {
                (activity as TvBaseActivity).startTvAppDetail(item, itemViewHolder)
            }
        }
    }

    private inner class ItemSelectListener : OnItemViewSelectedListener {
        override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                    rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            if (item != null) {
                // With loadedCount at 75, selecting positions 70 to 74 starts the next page;
                // position 69 does not.
                val pos = adapter!!.indexOf(item)
                // Load the next page when one of the last five loaded items gets selected
                if (pos < loadedCount && pos >= loadedCount - 5 && !loading) {
                    startLoading()
                }
            }
        }
    }

    companion object {
        /**
         * Read from the host activity's intent extras in onCreate, not from fragment arguments.
         */
        const val EXTRA_CATEGORY_ID = "categoryId"
        const val EXTRA_CATEGORY_NAME = "categoryName"
    }
}
