/*
 * Describes one language entry, mapping snake_case JSON keys onto Kotlin properties through Gson's
 * SerializedName annotations.
 */
package com.galralor.restaurantapp.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "url" fills languageUrl, so the property name differs from the key.
 */
data class LanguageModel(
    @SerializedName("language_code")
    val languageCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("url")
    val languageUrl: String
)
