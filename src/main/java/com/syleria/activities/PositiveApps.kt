/*
 * Lists the installed apps whose sha256 matches an entry in UptodownApp.positivesDetected, in a
 * RecyclerView covered by a loading overlay while work runs. onResume starts a load only when the
 * overlay is hidden and no adapter exists yet. A load shows the overlay on the main dispatcher,
 * matches and sorts on the IO dispatcher, then hands the list to the adapter and hides the overlay
 * on the main dispatcher. A long press opens an options dialog, and getIdProgramaStarted/Finished
 * set the loading flag that blocks row clicks.
 */
package com.syleria.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.adapters.PositiveAppsAdapter
import com.syleria.core.UptodownCore
import com.syleria.core.UptodownCoreApplication
import com.syleria.databinding.DialogPositiveSelectedBinding
import com.syleria.databinding.PositivesActivityBinding
import com.syleria.listener.AppClickListener
import com.syleria.listener.UptodownProtectListener
import com.syleria.models.App
import com.syleria.tv.ui.activity.TvOldVersionsActivity
import com.syleria.util.NotificationHelper
import com.syleria.util.Utils

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PositiveApps : MyAppsUpdatesCommons() , AppClickListener{
    /**
     * Inflated once and reused, so onConfigurationChanged sets the same root view again instead of
     * a new one.
     */
    private val binding by lazy {
        PositivesActivityBinding.inflate(layoutInflater)
    }

    /**
     * Stays null until the first load reaches showPositiveApps; loadPositivesIfNeeded reads null
     * as "nothing loaded yet".
     */
    private var adapter: PositiveAppsAdapter? = null
    private var dialog: AlertDialog? = null
    private var protectListener: UptodownProtectListener? = null

    /**
     * True between getIdProgramaStarted and getIdProgramaFinished; the row click handlers ignore
     * input while it is set.
     */
    private var loading = false

    /**
     * Returns without a dialog for a null app or a finishing activity; the dialog is kept in a
     * field so each entry's click handler can dismiss it.
     */
    private fun showAppOptionsDialog(appSelected: App?) {
        if (isFinishing || appSelected == null) return
        val dialogBinding = DialogPositiveSelectedBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(this).setView(dialogBinding.root)
        dialog = builder.create()
        dialogBinding.tvPositiveTitle.typeface = UptodownCoreApplication.tfRobotoBold
        dialogBinding.tvPositiveTitle.text = appSelected.name

        // Without a package name or md5 signature, the details, report and rollback entries and
        // their separators are hidden, leaving at most the uninstall entry.
        if (appSelected.packagename == null || appSelected.md5signature == null) {
            dialogBinding.tvOpenAppDetailsPositive.visibility = View.GONE
            dialogBinding.separador2.visibility = View.GONE
            dialogBinding.tvVirusReportPositive.visibility = View.GONE
            dialogBinding.separador3.visibility = View.GONE
            dialogBinding.tvRollbackPositive.visibility = View.GONE
            dialogBinding.separador4.visibility = View.GONE
        } else {
            dialogBinding.tvOpenAppDetailsPositive.typeface = UptodownCoreApplication.tfRobotoLight
            dialogBinding.tvOpenAppDetailsPositive.setOnClickListener {
                try {
                    getIdProgram(appSelected)
                    // Dismiss runs only after the action returns; if the action throws, the trace
                    // is printed and the dialog stays open.
                    dialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            dialogBinding.tvVirusReportPositive.typeface = UptodownCoreApplication.tfRobotoLight
            dialogBinding.tvVirusReportPositive.setOnClickListener {
                try {
                    openVirusTotalReport(appSelected)
                    dialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            dialogBinding.tvRollbackPositive.typeface = UptodownCoreApplication.tfRobotoLight
            dialogBinding.tvRollbackPositive.setOnClickListener {
                try {
                    openOldVersions(appSelected)
                    dialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The uninstall entry is hidden when the selected app is this app itself; a null package
        // name compares unequal, so the entry shows but its click only dismisses.
        if (packageName.equals(appSelected.packagename, ignoreCase = true)) {
            dialogBinding.tvUninstallPositive.visibility = View.GONE
            dialogBinding.separador4.visibility = View.GONE
        } else {
            dialogBinding.tvUninstallPositive.typeface = UptodownCoreApplication.tfRobotoLight
            dialogBinding.tvUninstallPositive.setOnClickListener {
                try {
                    // This local shadows the activity's own packageName inside the listener.
                    val packageName = appSelected.packagename
                    if (packageName != null) {
                        val uptodownCore = UptodownCore(this@PositiveApps)
                        uptodownCore.launchUninstall(packageName)
                    }
                    dialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Checked again so the dialog is not shown on an activity that is finishing.
        if (!isFinishing) {
            dialog!!.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    /**
     * The views are set up again, and the existing adapter is reattached so the list keeps its
     * rows without a reload.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupViews()
        binding.rvPositives.adapter = adapter
    }
    /**
     * Must run before showPositiveApps creates the adapter, because that call needs
     * protectListener to be non-null.
     */
    private fun setupViews() {
        setContentView(binding.root)
        try {
            val upArrow = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
            if (upArrow != null) {
                binding.toolbarPositives.navigationIcon = upArrow
            }
            binding.toolbarPositives.setNavigationOnClickListener {
                finish()
            }

            binding.tvToolbarTitlePositives.typeface = UptodownCoreApplication.tfRobotoLight
            binding.rvPositives.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            binding.rvPositives.itemAnimator = DefaultItemAnimator()
            // With change animations off, rows refreshed through setDatos are redrawn in place
            // without a crossfade.
            val simpleItemAnimator: SimpleItemAnimator? = binding.rvPositives.itemAnimator as SimpleItemAnimator?
            simpleItemAnimator!!.supportsChangeAnimations = false

            // Swallow clicks while the loading overlay is visible
            binding.rlCargandoPositives.setOnClickListener {  }

            launchCheckUptodownProtectIfNull()
            // Handed to the adapter; a click on the check item launches the protect check, and a
            // warning click does nothing.
            protectListener = object: UptodownProtectListener {
               override fun onCheckUptodownProtectClicked() {
                   launchCheckUptodownProtect()
               }

                override fun onWarningClicked() {
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        loadPositivesIfNeeded()
        // Opening the screen also clears the downloads notification.
        NotificationHelper.cancelNotification(this, NotificationHelper.ID_DOWNLOADS)
    }

    private fun loadPositivesIfNeeded() {
        // The overlay's visibility acts as a busy flag. On the first resume it is GONE and adapter
        // is null, so a load starts; once the adapter exists, later resumes do not reload.
        if (binding.rlCargandoPositives.visibility == View.GONE && adapter == null) {
            launchPositivesLoad()
        }
    }

    private fun launchPositivesLoad() {
        scope.launch {
            loadPositivesData()
        }
    }

    /**
     * The result list is filled on the IO dispatcher and read on the main dispatcher only after
     * that block returns.
     */
    private suspend fun loadPositivesData() {
        val apps = arrayListOf<App>()
        withContext(UptodownApp.mainDispatcher) {
            binding.rlCargandoPositives.visibility = View.VISIBLE
        }
        withContext(UptodownApp.ioDispatcher) {
            try {
                // A null app list or null positives leaves the list empty, so an empty list is
                // shown.
                val appsInstalled = Utils.loadInstalledApps(this@PositiveApps)
                if (appsInstalled != null) {
                    val positives = UptodownApp.positivesDetected
                    if (positives != null) {
                        // Installed apps whose sha256 matches a detected positive
                        for (p in positives) {
                            for (a in appsInstalled) {
                                if (p.sha256 == a.sha256) {
                                    a.positive = p
                                    apps.add(a)
                                }
                            }
                        }
                    }
                }

                sortAndFilter(apps)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The overlay is hidden even when showPositiveApps throws, because that step sits outside
        // the try.
        withContext(UptodownApp.mainDispatcher) {
            try {
                showPositiveApps(apps)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            binding.rlCargandoPositives.visibility = View.GONE
        }
    }

    /**
     * The selected App goes to TvOldVersionsActivity as the "app" extra.
     */
    private fun openOldVersions(appSelected: App?) {
        if (isFinishing) return
        val i = Intent(this, TvOldVersionsActivity::class.java)
        i.putExtra("app", appSelected)
        startActivity(i)
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key opens the toolbar's overflow menu and is consumed.
        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            binding.toolbarPositives.showOverflowMenu()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    private fun refreshPositives() {
        // Runs only while no load is shown; the protect check and the reload are then launched
        // side by side.
        if (binding.rlCargandoPositives.visibility == View.GONE) {
            launchCheckUptodownProtect()
            launchPositivesLoad()
        }
    }

    /**
     * The first call creates and attaches the adapter; later calls only replace its data.
     */
    private fun showPositiveApps(positiveApps: ArrayList<App>?) {
        if (adapter == null) {
            adapter = PositiveAppsAdapter(
                positiveApps,
                this,
                this,
                this.protectListener!!)
            binding.rvPositives.adapter = adapter
        } else {
            adapter!!.setDatos(positiveApps)
        }
    }

    /**
     * Called by ExecuteEndTracking; it reloads the list unless a load is already shown.
     */
    fun fin() {
        refreshPositives()
    }

    inner class ExecuteIniTracking: Runnable{
        override fun run() {
            inicio()
        }
    }

    inner class ExecuteEndTracking: Runnable{
        override fun run() {
            fin()
        }
    }

    /**
     * Runs refreshPositives, with the same overlay check.
     */
    inner class LoadAppsRunnable : Runnable {
        override fun run() {
            refreshPositives()
        }
    }

    fun inicio() {}

    override fun getIdProgramaFinished() {
        // Clears the flag and hides the overlay so rows take clicks again.
        loading = false
        binding.rlCargandoPositives.visibility = View.GONE
    }

    override fun getIdProgramaStarted() {
        loading = true
        binding.rlCargandoPositives.visibility = View.VISIBLE
    }

    /**
     * The position indexes adapter.getData(); entries that are not App are ignored, and repeated
     * clicks are filtered by preventClicksRepeated.
     */
    override fun onRowClicked(position: Int) {
        if (!loading && UptodownApp.preventClicksRepeated()) {
            if (adapter!!.getData()[position] is App) {
                val app = adapter!!.getData()[position] as App
                getIdProgram(app)
            }
        }
    }

    override fun onRowLongClicked(v: View?, position: Int) {
        if (!loading && UptodownApp.preventClicksRepeated()){
            if (adapter!!.getData()[position] is App) {
                val app = adapter!!.getData()[position] as App
                showAppOptionsDialog(app)
            }
        }
    }

    override fun refreshUptodownProtect() {
        // Unlike refreshPositives, this reloads without checking whether a load is already shown.
        launchPositivesLoad()
    }
}
