/*
 * Holds one catalog item and converts it to and from a flat JSON object. toJson writes each
 * nullable string as an empty string, and fromJson turns blank strings back into null, so nulls
 * survive a round trip. Whitespace-only values also come back as null.
 */
package com.eltetix.player.data

import org.json.JSONObject

data class Media(
    val id: String, val name: String, val logo: String? = null, val catId: String = "",
    val kind: String = "live", val ext: String? = null, val rating: String? = null,
    val plot: String? = null, val year: String? = null, val url: String? = null,
    val tvArchive: Int = 0, val tvArchiveDuration: Int = 0, val epgId: String? = null
) {
    /**
     * Every key is always written, so readers never see a missing field; absent optional text
     * becomes "".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id",id); put("name",name); put("logo",logo ?: "")
        put("catId",catId); put("kind",kind); put("ext",ext ?: "")
        put("rating",rating ?: ""); put("plot",plot ?: ""); put("year",year ?: "")
        put("url",url ?: ""); put("tvArchive",tvArchive)
        put("tvArchiveDuration",tvArchiveDuration); put("epgId",epgId ?: "")
    }
    companion object {
        /**
         * Missing keys fall back to defaults: kind becomes "live", numbers become 0 and optional
         * text becomes null.
         */
        fun fromJson(o: JSONObject) = Media(
            id=o.optString("id",""), name=o.optString("name",""),
            logo=o.optString("logo","").takeIf{it.isNotBlank()},
            catId=o.optString("catId",""), kind=o.optString("kind","live"),
            ext=o.optString("ext","").takeIf{it.isNotBlank()},
            rating=o.optString("rating","").takeIf{it.isNotBlank()},
            plot=o.optString("plot","").takeIf{it.isNotBlank()},
            year=o.optString("year","").takeIf{it.isNotBlank()},
            url=o.optString("url","").takeIf{it.isNotBlank()},
            tvArchive=o.optInt("tvArchive",0),
            tvArchiveDuration=o.optInt("tvArchiveDuration",0),
            epgId=o.optString("epgId","").takeIf{it.isNotBlank()}
        )
    }
}
