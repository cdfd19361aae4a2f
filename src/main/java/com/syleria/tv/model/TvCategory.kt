/*
 * Holds one category's id, name, app list and leanback adapter. The setters return the same
 * instance, so calls can be chained.
 */
package com.syleria.tv.model

import androidx.leanback.widget.ArrayObjectAdapter
import com.syleria.models.AppInfo

class TvCategory {
    var adapter: ArrayObjectAdapter? = null
    var id = 0
    var apps: ArrayList<AppInfo> = ArrayList()
    var name: String? = null

    fun setAdapter(adapter: ArrayObjectAdapter?): TvCategory {
        this.adapter = adapter
        return this
    }

    fun setId(id: Int): TvCategory {
        this.id = id
        return this
    }

    fun setName(name: String?): TvCategory {
        this.name = name
        return this
    }
}
