/*
 * Plain holder for a name, a drawable resource id and an id.
 */
package com.syleria.tv.model

class TvManageAppsItem {
    var name: String? = null
    var drawableId = 0
    var id = 0
}
