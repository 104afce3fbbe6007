package com.galralor.restaurantapp.data.local

import android.content.SharedPreferences

/**
 * Shared by the *PreferenceUtils wrappers. Writes use apply(); getters default to false, 0, 0L, ""
 * and null (string sets).
 */
fun SharedPreferences.saveBoolean(key: String, value: Boolean) = edit().putBoolean(key, value).apply()

fun SharedPreferences.saveInt(key: String, value: Int) = edit().putInt(key, value).apply()

fun SharedPreferences.saveLong(key: String, value: Long) = edit().putLong(key, value).apply()

// A null value removes the key, so the getter returns its default again.
fun SharedPreferences.saveString(key: String, value: String?) = edit().putString(key, value).apply()

/**
 * A null set removes the key, just as saveString does.
 */
fun SharedPreferences.saveStringSet(key: String, value: Set<String>?) = edit().putStringSet(key, value).apply()

fun SharedPreferences.getBooleanPref(key: String) = getBoolean(key, false)

fun SharedPreferences.getIntPref(key: String) = getInt(key, 0)

fun SharedPreferences.getLongPref(key: String) = getLong(key, 0L)

/**
 * With "" as the default a missing key does not give null. The String? type only follows
 * getString's declaration.
 */
fun SharedPreferences.getStringPref(key: String): String? = getString(key, "")

// A copy, since the set the preferences return must not be modified.
fun SharedPreferences.getStringSetPref(key: String): MutableSet<String>? = getStringSet(key, null)?.toMutableSet()
