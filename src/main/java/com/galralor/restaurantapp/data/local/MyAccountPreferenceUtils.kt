/*
 * Keeps the restaurant's account details and a printers flag in one private preferences file,
 * writing through the shared extension helpers. Every wrapper that instance() returns reads and
 * writes that same file, so values outlive the wrapper.
 */
package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * The restaurant's details as last fetched from the server, and whether it has printers saved
 * there. Unsaved strings read as "".
 */
class MyAccountPreferenceUtils private constructor(private val context: Context) {

    /**
     * Looked up by name on each access rather than held, so every wrapper sees the same stored
     * data.
     */
    private val sharedPreference: SharedPreferences
        get() = context.getSharedPreferences(MY_ACCOUNT_PREFS, Context.MODE_PRIVATE)

    /**
     * Passing null removes the key, so getName returns "" again afterwards.
     */
    fun saveName(name: String?) = sharedPreference.saveString(NAME, name)

    fun getName(): String = sharedPreference.getStringPref(NAME) ?: ""

    fun saveAddress(address: String?) = sharedPreference.saveString(ADDRESS, address)

    fun getAddress(): String = sharedPreference.getStringPref(ADDRESS) ?: ""

    fun savePhone(phone: String?) = sharedPreference.saveString(PHONE, phone)

    fun getPhone(): String = sharedPreference.getStringPref(PHONE) ?: ""

    fun saveWebsite(website: String?) = sharedPreference.saveString(WEBSITE, website)

    fun getWebsite(): String = sharedPreference.getStringPref(WEBSITE) ?: ""

    fun saveHasPrintersOnServer(hasPrinters: Boolean) = sharedPreference.saveBoolean(HAS_PRINTERS_ON_SERVER, hasPrinters)

    /**
     * Reads false until a value has been saved.
     */
    fun hasPrintersOnServer() = sharedPreference.getBooleanPref(HAS_PRINTERS_ON_SERVER)

    companion object {

        private const val MY_ACCOUNT_PREFS = "my_account_prefs"
        private const val NAME = "name"
        private const val ADDRESS = "address"
        private const val PHONE = "phone"
        private const val WEBSITE = "website"
        private const val HAS_PRINTERS_ON_SERVER = "has_printers_on_server"

        // Makes a new wrapper on every call; it holds nothing but the context.
        fun instance(context: Context): MyAccountPreferenceUtils {
            return MyAccountPreferenceUtils(context)
        }
    }
}
