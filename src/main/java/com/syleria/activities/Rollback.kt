/*
 * Lists installed apps that can be rolled back and opens an app's detail page when one is tapped.
 * On every resume, loadRollbacks shows the loading overlay and reads entries from
 * RollbackRepository on the IO dispatcher. filterAndSortApps then trims and orders them, and back
 * on the main thread the adapter is created or refreshed and the empty state is set. appList is
 * the shared state behind the adapter and the click handler, and it is replaced as a whole on each
 * load. When marketing consent is off, the empty state offers a button that opens privacy
 * settings.
 */
package com.syleria.activities

import com.syleria.adapters.RollbackAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.data.RollbackRepository
import com.syleria.fonts.FontManager as Typefaces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.syleria.listeners.AppInfoCallback
import com.syleria.listeners.RollbackListener
import com.syleria.models.AppInfo
import com.syleria.tasks.AppDetailsTask
import com.syleria.util.BlackListManager

class Rollback : BaseActivity(), RollbackListener {

    private var recyclerView: RecyclerView? = null
    private var appsAdapter: RollbackAdapter? = null
    /**
     * Holds the filtered, sorted list after each load, but stays null if the repository returns
     * null, because filtering then returns early.
     */
    private var appList: ArrayList<AppInfo>? = ArrayList()
    private var emptyStateText: TextView? = null
    private var emptyStateButton: TextView? = null
    private var titleText: TextView? = null
    private var loadingLayout: RelativeLayout? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val rollbackLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onRollbackResult(result)
        }

    @Suppress("UNUSED_PARAMETER")
    private fun onNavigationClick(view: View) {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEmptyStateButtonClick(view: View) {
        openPrivacySettings()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLoadingLayoutClick(view: View) {}

    private fun loadRollbacks() {
        activityScope().launch {
            loadRollbacksSuspend()
        }
    }

    /**
     * Each step switches dispatcher so view changes run on the main thread and repository access
     * and filtering run on IO.
     */
    private suspend fun loadRollbacksSuspend() {
        withContext(Dispatchers.Main) {
            loadingLayout!!.visibility = View.VISIBLE
        }
        withContext(Dispatchers.IO) {
            val repository = RollbackRepository()
            appList = repository.load(this@Rollback)
            filterAndSortApps(this@Rollback)
        }
        withContext(Dispatchers.Main) {
            setupAdapter()
            loadingLayout?.visibility = View.GONE
            // A null list and an empty list both lead to the empty-state text.
            if (appList == null || appList!!.size == 0) {
                emptyStateText!!.visibility = View.VISIBLE
                // The button to open privacy settings is offered only when marketing consent is
                // off.
                if (!SettingsPreferences.getMarketingConsentLevel(this@Rollback))
                    emptyStateButton!!.visibility = View.VISIBLE
            } else {
                emptyStateText!!.visibility = View.GONE
            }
        }
    }

    private fun openPrivacySettings() {
        val intent = Intent(applicationContext, GdprPrivacySettings::class.java)
        rollbackLauncher.launch(intent, UptodownApp.getPreferedSlide(this))
    }

    /**
     * The adapter is built once and reused, so later loads only swap its list.
     */
    private fun setupAdapter() {
        if (appsAdapter == null) {
            appsAdapter = RollbackAdapter(appList, this, this)
            recyclerView!!.adapter = appsAdapter
        } else {
            appsAdapter!!.updateList(appList)
        }
    }

    /**
     * Keeps entries whose status is 1, skipping this app's own package (case-insensitive),
     * blacklisted packages and ignored entries. A null packagename throws at the blacklist check.
     */
    private fun filterAndSortApps(context: Context) {
        val appList: ArrayList<AppInfo> = arrayListOf()
        for (i in this.appList?.indices ?: return) {
            if (packageName.equals(this.appList!![i].packagename, ignoreCase = true)) continue
            val blackListManager = BlackListManager()
            if (blackListManager.isBlackListed(context, this.appList!![i].packagename!!)) continue
            if (this.appList!![i].isIgnored) continue
            if (this.appList!![i].status == 1) appList.add(
                this.appList!![i]
            )
        }
        // The new list is assigned before it is sorted, but it is the same object, so the in-place
        // sort below also orders this.appList.
        this.appList = appList
        // Utilizamos el metodo sortWith de la clase Collection para ordenar el array por el nombre de la app
        appList.sortWith { app1: AppInfo, app2: AppInfo -> compareAppsByName(app1, app2) }
    }

    /**
     * Names compare case-insensitively and null names go last. For example, "beta", null and
     * "Alpha" sort to "Alpha", "beta", null.
     */
    private fun compareAppsByName(app1: AppInfo, app2: AppInfo): Int {
        if (app1.name == null) return if (app2.name == null) 0 else 1
        if (app2.name == null) return -1
        return app1.name!!.compareTo(app2.name!!, ignoreCase = true)
    }

    private fun onRollbackResult(result: ActivityResult) {
        // Only RESULT_OK changes the screen. The button is hidden and the empty text is replaced
        // with the privacy-settings message.
        if (result.resultCode == RESULT_OK) {
            onPrivacySettingsChanged()
            emptyStateButton?.visibility = View.GONE
            emptyStateText?.text = getString(R.string.rollback_empty_state_privacy_settings)
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_rollback)

        val toolbar: Toolbar? = findViewById(R.id.toolbar_rollback)
        toolbar?.let {
            val xIcon: Drawable? =
                ContextCompat.getDrawable(this, R.drawable.icn_navigation_close)
            if (xIcon != null) {
                toolbar.navigationIcon = xIcon
                toolbar.navigationContentDescription = getString(R.string.back)
            }
            toolbar.setNavigationOnClickListener { view ->
                onNavigationClick(view)
            }

            val tvTitle: TextView = findViewById(R.id.tv_rollback)
            tvTitle.typeface = Typefaces.tfMedium
        }

        recyclerView = findViewById(R.id.rv_rollback)
        recyclerView!!.let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            it.itemAnimator = DefaultItemAnimator()
        }

        emptyStateText = findViewById(R.id.tv_empty_state_rollback)
        emptyStateText!!.typeface = Typefaces.tfLight
        // Swaps the default empty-state text for the terms-rejected message when consent is off,
        // matching the button shown later by the load.
        if (!SettingsPreferences.getMarketingConsentLevel(this@Rollback))
            emptyStateText!!.text = getString(R.string.rollback_empty_state_terms_rejected)

        titleText = findViewById(R.id.tv_title_rollback)
        titleText!!.typeface = Typefaces.tfLight

        emptyStateButton = findViewById(R.id.tv_emty_state_btn_rollback)
        emptyStateButton!!.typeface = Typefaces.tfLight
        emptyStateButton!!.setOnClickListener { view ->
            onEmptyStateButtonClick(view)
        }

        loadingLayout = findViewById(R.id.loading_rl)
        loadingLayout!!.setOnClickListener { view ->
            onLoadingLayoutClick(view)
        }
    }

    override fun refreshUi() {
        /** Empty **/
    }

    override fun onRollbackClick(position: Int) {
        // Requires valid current data, an index inside the current list and a nonzero appId before
        // fetching details.
        if (UptodownApp.isCurrentDataValid() && appList != null && position < appList!!.size && appList!![position].appId != 0) {
            val appId = appList!![position].appId
            val callback = object : AppInfoCallback {
                override fun onAppInfoLoaded(appInfo: AppInfo) {
                    // The position is read again from appList when the details arrive, after the
                    // asynchronous task completes.
                    openAppDetail(appInfo, appList!![position])
                }
                override fun onError(code: Int) {
                }
            }
            // The task is tied to lifecycleScope, so its work is bound to this activity's
            // lifecycle.
            AppDetailsTask(this, appId, callback, lifecycleScope)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up rollback changes made while the activity was in the
        // background.
        loadRollbacks()
    }

    /**
     * An inner class, so it holds a reference to this activity and calls the same reload path as
     * onResume.
     */
    inner class RefreshRunnable : Runnable {
        override fun run() {
            loadRollbacks()
        }
    }
}
