/*
 * Stores the chosen language code and, for each code, a language string in one private
 * SharedPreferences file; getLanguageCode falls back to "NO_LANGUAGE" when no code has been saved.
 */
package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

class LanguagePreferenceUtils private constructor(private val context: Context) {

    private val sharedPreference: SharedPreferences
        get() = context.getSharedPreferences(
            DATA_FILE_NAME,
            Context.MODE_PRIVATE
        )

    fun saveLanguageCode(code: String) {
        sharedPreference.saveString(
            Companion.CODE,
            code
        )
    }

    fun getLanguageCode(): String? {
        return sharedPreference.getString(Companion.CODE, DEFAULT_LANGUAGE)
    }

    /**
     * The code itself is the key, in the same file that holds the "code" key, so a language saved
     * for code "en" is stored under key "en".
     */
    fun saveLanguageForCode(code: String, language: String) {
        sharedPreference.saveString(
            code,
            language
        )
    }

    fun getLanguageForCode(code: String): String? {
        return sharedPreference.getStringPref(code)
    }

    companion object {
        fun instance(context: Context): LanguagePreferenceUtils {
            return LanguagePreferenceUtils(context)
        }

        private const val DEFAULT_LANGUAGE = "NO_LANGUAGE"
        private const val CODE = "code"
        private const val DATA_FILE_NAME = "restaurant_app_resource_list_file_name"
    }
}
