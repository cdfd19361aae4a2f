/*
 * Holds one program entry built from a JSON object. Each field is filled only when its key is
 * present; otherwise it keeps its default of 0 or null. Unknown keys are ignored.
 */
package com.syleria.models

import com.syleria.UptodownApp

import org.json.JSONException
import org.json.JSONObject

class ProgramDay {
    var id: Int = 0
    var nombre: String? = null
    var version: String? = null
    var descripcioncorta: String? = null
    var imagen: String? = null
    var versioncode: String? = null

    /**
     * Returns null when imagen is null. Otherwise it appends UptodownApp.featureParams and then
     * ":webp" to the stored URL, so "a.png" becomes "a.png" + featureParams + ":webp".
     */
    fun getImagenWithParams(): String? =
        imagen?.let { "$it${UptodownApp.featureParams}:webp" }

    override fun toString(): String =
        "ProgramDay(id=$id, nombre=$nombre, version=$version, descripcioncorta=$descripcioncorta, imagen=$imagen, versioncode=$versioncode)"

    companion object {
        @Throws(JSONException::class)
        fun fromJsonObjectData(jsonObjectData: JSONObject): ProgramDay {
            val programDay = ProgramDay()
            // The JSON key "id_programa" fills id. A missing key leaves id at 0, but a present,
            // non-numeric value makes getInt throw JSONException.
            if (jsonObjectData.has("id_programa"))
                programDay.id = jsonObjectData.getInt("id_programa")
            if (jsonObjectData.has("nombre"))
                programDay.nombre = jsonObjectData.getString("nombre")
            if (jsonObjectData.has("version"))
                programDay.version = jsonObjectData.getString("version")
            if (jsonObjectData.has("descripcioncorta"))
                programDay.descripcioncorta =
                    jsonObjectData.getString("descripcioncorta")
            if (jsonObjectData.has("imagen"))
                programDay.imagen = jsonObjectData.getString("imagen")
            if (jsonObjectData.has("versioncode"))
                programDay.versioncode =
                    jsonObjectData.getString("versioncode")
            return programDay
        }
    }
}
