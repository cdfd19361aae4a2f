/*
 * Runs a Leanback search screen for TV apps. A typed or submitted query starts a search only if it
 * is longer than two characters and differs, ignoring case, from the last one. A search clears all
 * rows and starts a background job. That job waits for any cancelled earlier search, asks
 * ApiClient for results, turns them into AppInfo objects, prefetches their icons and adds one row
 * titled with the query on the main dispatcher. Clicking a card loads more program details in the
 * background and then opens AppDetail with that AppInfo.
 */
package com.syleria.tv.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SearchBar

import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.AppInfo
import com.syleria.tv.presenter.TvCardPresenter
import com.syleria.activities.AppDetail
import com.syleria.util.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Search fragment for searching TV applications in the catalog.
 * Uses Leanback's SearchSupportFragment.
 */
class TvSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Holds the ListRows shown as results; it is created in onCreate, so getResultsAdapter throws
     * if Leanback asks for it earlier.
     */
    private var resultsAdapter: ArrayObjectAdapter? = null
    /**
     * Query that last started a search, shared by all four query callbacks, so the same text seen
     * by a second callback starts nothing.
     */
    private var lastQuery: String? = null
    /**
     * One list reused by every search; searchApps clears it at its start.
     */
    private var searchResults: ArrayList<AppInfo>? = null
    /**
     * Latest search coroutine, kept only so the next startSearch can cancel and wait for it.
     */
    private var searchJob: Job? = null

    override fun getResultsAdapter(): ObjectAdapter {
        return resultsAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        resultsAdapter = ArrayObjectAdapter(ListRowPresenter())
        setSearchResultProvider(this)

        // Set up item click listener
        setOnItemViewClickedListener(createItemClickListener())

        // Initialize search results list
        searchResults = arrayListOf()

        // Set the speech recognition callback for voice search.
        setSpeechRecognitionCallback {
            onSpeechStarted()
        }
    }

    /**
     * Example: "ch" has two characters and is ignored, "che" starts a search, and a later "CHE" is
     * ignored because it matches ignoring case.
     */
    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Only trigger a real search when the query has reasonable length and is different
        if (!newQuery.isNullOrEmpty() && newQuery.length > 2 && !newQuery.equals(lastQuery, ignoreCase = true)) {
            lastQuery = newQuery
            updateSearchResults(newQuery)
        }
        return true
    }

    /**
     * Uses the same filter as onQueryTextChange, so submitting text that was just typed does not
     * search again.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        if (!query.isNullOrEmpty() && query.length > 2 && !query.equals(lastQuery, ignoreCase = true)) {
            lastQuery = query
            updateSearchResults(query)
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listen to the internal SearchBar
        val searchBar = view.findViewById<SearchBar>(R.id.lb_search_bar)
        // The SearchBar listener applies the same filter and updates the same lastQuery, so
        // whichever callback sees a query first runs its search.
        searchBar?.let {
            it.setSearchBarListener(object : SearchBar.SearchBarListener {
                override fun onSearchQueryChange(query: String?) {
                    if (!query.isNullOrEmpty() && query.length > 2 && !query.equals(lastQuery, ignoreCase = true)) {
                        lastQuery = query
                        updateSearchResults(query)
                    }
                }

                override fun onSearchQuerySubmit(query: String?) {
                    if (!query.isNullOrEmpty() && query.length > 2 && !query.equals(lastQuery, ignoreCase = true)) {
                        lastQuery = query
                        updateSearchResults(query)
                    }
                }

                // Handler() uses the looper of the calling thread; the callback runs after 2000 ms
                // and calls an empty method.
                override fun onKeyboardDismiss(query: String?) {
                    // Notify two seconds after the keyboard is dismissed
                    Handler().postDelayed({
                        onSearchDismissed()
                    }, 2000)
                }
            })
        }
    }

    /**
     * Called after the keyboard has been dismissed. Does nothing.
     */
    private fun onSearchDismissed() {
    }

    /**
     * Called when the user requests voice search. Does nothing.
     */
    private fun onSpeechStarted() {
    }

    /**
     * The cast holds for rows built by addResultRow, whose items are all AppInfo.
     */
    private fun createItemClickListener(): OnItemViewClickedListener {
        return OnItemViewClickedListener { _, item, _, _ ->
            openAppDetails(item as AppInfo)
        }
    }

    /**
     * Runs the detail request off the main thread; loadProgramDetails switches back to open the
     * screen.
     */
    private fun openAppDetails(appInfo: AppInfo) {
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            loadProgramDetails(appInfo)
        }
    }

    /**
     * Removing every row first means the previous query's row is gone before new results arrive.
     */
    private fun updateSearchResults(query: String) {
        resultsAdapter!!.clear()
        if (!TextUtils.isEmpty(query)) {
            startSearch(query)
        }
    }

    private fun startSearch(query: String) {
        // The previous search is cancelled here, on the main thread, so it adds no row, and it
        // ends before this one clears and fills searchResults.
        val previous = searchJob?.apply { cancel() }
        // Waiting inside NonCancellable makes the join finish even if this job is itself
        // cancelled, so each search runs only after the one before it has ended.
        searchJob = CoroutineScope(UptodownApp.ioDispatcher).launch {
            withContext(NonCancellable) { previous?.join() }
            searchApps(query)
        }
    }

    /**
     * If the request, the JSON parsing or the success check fails, the error is printed and
     * AppDetail still opens with the AppInfo unchanged.
     */
    private suspend fun loadProgramDetails(appInfo: AppInfo) {
        withContext(UptodownApp.ioDispatcher) {
            try {
                val wsHelper = ApiClient(requireContext())
                val result = wsHelper.getProgram(appInfo.appId)

                if (!result.isError && result.json != null) {
                    val json = JSONObject(result.json!!)
                    val success = if (json.has("success")) json.getInt("success") else 0
                    val jsonInfo = if (json.has("data")) json.getJSONObject("data") else null

                    // Details are merged only when success is 1 and a data object is present.
                    if (success == 1 && jsonInfo != null) {
                        appInfo.addDataFromJSONObject(jsonInfo)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // startActivity must run on the main thread, hence the switch after the network work.
            withContext(UptodownApp.mainDispatcher) {
                val intent = Intent(activity, AppDetail::class.java)
                intent.putExtra("appInfo", appInfo)
                startActivity(intent)
            }
        }
    }

    private suspend fun searchApps(query: String) {
        withContext(UptodownApp.ioDispatcher) {
            try {
                searchResults!!.clear()
                val wsHelper = ApiClient(requireContext())
                // The list was just cleared, so the offset argument is always 0 here and each
                // search asks for the first 10 results.
                val result = wsHelper.search(query, 10, searchResults!!.size)

                if (!result.isError && result.json != null) {
                    val json = JSONObject(result.json!!)
                    var success = 0
                    var results: JSONArray? = null

                    // A missing success counts as 0 and missing data or results leave results
                    // null; either way no row is added.
                    if (json.has("success")) success = json.getInt("success")
                    if (json.has("data")) {
                        val jsonInfo = json.getJSONObject("data")
                        if (jsonInfo.has("results")) results = jsonInfo.getJSONArray("results")
                    }

                    if (success == 1 && results != null) {
                        for (i in 0 until results.length()) {
                            val jsonApp = results.getJSONObject(i)
                            val appInfo = AppInfo.fromJSONObject(jsonApp)
                            searchResults!!.add(appInfo)
                            // fetch() loads the icon into Picasso's cache without a target, so the
                            // cards can show it later.
                            Picasso.get().load(appInfo.iconoWithParams).fetch()
                        }
                        // The shared list is passed, but addResultRow copies its items into a new
                        // adapter, so the next search's clear does not empty a shown row.
                        withContext(UptodownApp.mainDispatcher) { addResultRow(query, searchResults!!) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(UptodownApp.mainDispatcher) {}
        }
    }

    /**
     * Adds one row per call, titled with the query text, with its own TvCardPresenter adapter.
     */
    private fun addResultRow(title: String, resultList: List<AppInfo>) {
        val adapter = ArrayObjectAdapter(TvCardPresenter())
        for (app in resultList) {
            adapter.add(app)
        }
        val header = HeaderItem(title)
        resultsAdapter!!.add(ListRow(header, adapter))
    }
}
