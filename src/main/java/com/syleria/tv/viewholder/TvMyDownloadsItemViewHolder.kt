/*
 * Binds one downloaded file to its row. Name and formatted size come from the file itself, and
 * progress comes from the download record stored in the database under the same file name.
 */
package com.syleria.tv.viewholder

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.util.DatabaseHelper
import com.syleria.util.Utils
import java.io.File

/**
 * A downloaded file: its name, its size and, while it downloads, its progress.
 */
class TvMyDownloadsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val name: TextView = view.findViewById(R.id.tv_name_download_item)
    private val size: TextView = view.findViewById(R.id.tv_size_download_item)
    private val progress: ProgressBar = view.findViewById(R.id.pb_download_item)

    fun bind(file: File, context: Context) {
        name.text = file.name
        size.text = Utils.formatSize(file.length())
        // The database is opened and closed around this single lookup, on whatever thread calls
        // bind.
        val db = DatabaseHelper.getInstance(context)
        db.open()
        val download = db.getDownload(file.name)
        db.close()
        // The bar shows only for progress 1 to 99, where 0 means not started and 100 means
        // finished. At 45 the bar is visible and shows 45. A file with no record hides the bar and
        // sets it to 0.
        val downloading = download != null && download.progress in 1..99
        progress.visibility = if (downloading) View.VISIBLE else View.GONE
        progress.progress = download?.progress ?: 0
    }
}
