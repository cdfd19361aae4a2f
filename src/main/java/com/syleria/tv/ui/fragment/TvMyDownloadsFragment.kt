/*
 * Lists downloaded APK and XAPK files in a two-column leanback grid on TV and lets the user
 * install or delete each file from a dialog. Each time the fragment resumes, a coroutine scans the
 * app's download folder and the device downloads folder on the IO dispatcher, filters the files,
 * and then switches to the main dispatcher to refill the grid through updateList. Clicking a grid
 * item opens an options dialog. Its install and delete actions read or change DatabaseHelper
 * download records, matched by file name. The adapter is created in onCreate, and every method
 * that later touches it assumes it is non-null.
 */
package com.syleria.tv.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter

import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.core.UptodownCore
import com.syleria.models.Download
import com.syleria.tv.presenter.TvMyDownloadsPresenter
import com.syleria.util.DatabaseHelper
import com.syleria.util.NotificationHelper
import com.syleria.util.Utils

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvMyDownloadsFragment : VerticalGridSupportFragment() {

    private var adapter: ArrayObjectAdapter? = null
    /**
     * Starts empty and is replaced as a whole only when a scan finishes with a context attached,
     * so a failed scan leaves the previous list in place.
     */
    private var downloadedFiles: ArrayList<File>? = ArrayList()
    /**
     * Holds only the file-options dialog, so it can be closed before a new one opens or after an
     * action runs; message dialogs from showMessage are not kept here.
     */
    private var dialog: AlertDialog? = null

    /**
     * Shows a dismissable one-button message only while an activity is attached and not finishing;
     * updateList uses it to report an empty list.
     */
    private fun showMessage(msg: String) {
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
            dialogBuilder.setMessage(msg)
            dialogBuilder.setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                dismissDialog(
                    dialogInterface,
                    i
                )
            }
            dialogBuilder.setCancelable(true)
            dialogBuilder.create().show()
        }
    }

    private fun dismissDialog(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    private fun showFileOptions(fileDownloadedClicked: File?) {
        // Closes any earlier options dialog first, so repeated clicks leave at most one of these
        // dialogs open.
        dialog?.dismiss()
        if (activity != null && !requireActivity().isFinishing && fileDownloadedClicked != null) {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
            val inflater: LayoutInflater = layoutInflater
            val view: View = inflater.inflate(R.layout.tv_apk_clicked_dialog, null, false)
            view.findViewById<TextView>(R.id.tv_install).setOnClickListener {
                installFile(this, fileDownloadedClicked, it)
            }
            view.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
                deleteFile(
                    fileDownloadedClicked,
                    this,
                    it
                )
            }
            dialogBuilder.setView(view)
            dialog = dialogBuilder.create()
            dialog?.show()
        }
    }

    private fun installFile(
        tvMyDownloadsFragment: TvMyDownloadsFragment,
        file: File,
        view: View?
    ) {
        val db = DatabaseHelper.getInstance(tvMyDownloadsFragment.requireContext())
        db.open()
        val download = db.getDownload(file.name)
        db.close()
        // Installation is launched only when there is no record or the stored progress is at or
        // below 0 or at or above 100. For example, progress 40 marks a download still running:
        // nothing is launched, but the dialog is still dismissed.
        if (download == null || (download.progress <= 0 || download.progress >= 100)) {
            val uptodownCore = UptodownCore(tvMyDownloadsFragment.requireActivity())
            uptodownCore.launchInstallation(file)
        }
        dialog?.dismiss()
    }

    private fun deleteFile(
        file: File,
        tvMyDownloadsFragment: TvMyDownloadsFragment,
        view: View?
    ) {
        // The database record and the grid entry are removed only when the file itself was
        // deleted; otherwise the dialog just closes and the item stays listed.
        if (file.delete()) {
            val db = DatabaseHelper.getInstance(tvMyDownloadsFragment.requireContext())
            db.open()
            db.deleteDownload(file.name)
            db.close()
            adapter!!.remove(file)
        }
        dialog?.dismiss()
    }

    /**
     * Rebuilds the grid from downloadedFiles. It must run on the main thread because it changes
     * the adapter and may show a dialog.
     */
    internal fun updateList() {
        adapter!!.clear()
        for (i in downloadedFiles!!.indices) {
            adapter!!.add(downloadedFiles!![i])
        }
        if (adapter!!.size() == 0) {
            showMessage(getString(R.string.no_data_available))
        }
    }

    internal suspend fun loadDownloadedFiles() {
        // The whole scan runs on the IO dispatcher so that parsing package archives stays off the
        // main thread.
        withContext(UptodownApp.ioDispatcher) {
            try {
                val downloadedFilesArray = ArrayList<File>()
                if (context != null) {
                    // The device downloads are appended to the app's own files without removing
                    // duplicates, so a file found in both places appears twice.
                    var filesOnDirectory: ArrayList<File> = Utils.getDownloadedFiles(requireContext())

                    //Agrego los archivos de la carpeta de descargas del dispositivo
                    filesOnDirectory.addAll(Utils.getArrayAppFilesFromDeviceDownloads())

                    val pm: PackageManager = requireContext().packageManager
                    for (f in filesOnDirectory) {
                        // Filter rules: an .apk that parses is kept unless its metadata sets the
                        // splits-required flag to true; an .apk that cannot be parsed is kept
                        // unless its name starts with split_config; an .xapk is always kept; every
                        // other extension is dropped. For example, a parseable base.apk flagged as
                        // requiring splits is hidden.
                        if (f.name.endsWith(".apk")) {
                            val info: PackageInfo? = pm.getPackageArchiveInfo(
                                f.absolutePath,
                                PackageManager.GET_META_DATA
                            )
                            if (info != null) {
                                var splitApk = false
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    try {
                                        // If reading or casting the flag throws, the exception is
                                        // caught and splitApk stays false, so the file is listed.
                                        if (info.applicationInfo.metaData != null && info.applicationInfo.metaData.containsKey("com.android.vending.splits.required")) {
                                            splitApk =
                                                (info.applicationInfo.metaData["com.android.vending.splits.required"] as Boolean?)!!
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                if (!splitApk) {
                                    downloadedFilesArray.add(f)
                                }
                            } else {
                                if (!f.name.startsWith("split_config")) {
                                    downloadedFilesArray.add(f)
                                }
                            }
                        } else {
                            if (f.name.endsWith(".xapk")) {
                                downloadedFilesArray.add(f)
                            }
                        }
                    }
                    downloadedFiles = downloadedFilesArray
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // This switch back to the main dispatcher runs even after a caught exception, so the
            // grid then shows whatever list was last stored.
            withContext(UptodownApp.mainDispatcher) {
                if (downloadedFiles != null) {
                    updateList()
                }
            }
        }
    }

    private fun setupGrid() {
        val gridPresenter = VerticalGridPresenter()
        // The 500 ms delayed start pairs with prepareEntranceTransition in onCreate, so the grid
        // animates in after it is set up.
        gridPresenter.numberOfColumns = 2

        setGridPresenter(gridPresenter)

        val handler = Handler()
        handler.postDelayed({ startEntranceTransition() }, 500)

        onItemViewClickedListener = ItemClickListener()
    }

    private inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?, row: Row?
        ) {

            // Only File items open the options dialog; any other item type is ignored.
            if (item is File) {
                showFileOptions(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is created here, before any scan or click can reach the methods that
        // dereference it.
        adapter = ArrayObjectAdapter(TvMyDownloadsPresenter())
        setAdapter(adapter)

        title = getString(R.string.downloads_title)

        // The entrance transition is prepared only on a fresh creation. setupGrid still posts
        // startEntranceTransition either way.
        if (savedInstanceState === null) {
            prepareEntranceTransition()
        }

        setupGrid()
    }

    override fun onPause() {
        // Marks downloads as checked when leaving the screen. Errors are printed and swallowed so
        // that super.onPause always runs.
        try {
            val db = DatabaseHelper.getInstance(requireContext())
            db.open()
            db.setDownloadsChecked()
            db.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Clears the downloads notification and then reloads the file list each time the screen
        // returns to the foreground.
        context?.let { NotificationHelper.cancelNotification(it, NotificationHelper.ID_DOWNLOADS) }
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            loadDownloadedFiles()
        }
    }

    fun updateUI(resultCode: Int, download: Download?) {
        // Result codes 201, 202 and 203 all redraw every item currently in the grid; any other
        // code leaves the grid untouched.
        when (resultCode) {
            201 -> {
                adapter!!.notifyArrayItemRangeChanged(0, adapter!!.size())
            }
            202 -> {
                adapter!!.notifyArrayItemRangeChanged(0, adapter!!.size())
            }
            203 -> {
                adapter!!.notifyArrayItemRangeChanged(0, adapter!!.size())
            }
            else -> {
            }
        }
    }
}
