package com.galralor.restaurantapp.data.local

import android.content.Context
import android.content.SharedPreferences

class LoginPreferenceUtils private constructor(context: Context) {

    /**
     * This is looked up once here, so every call on this instance uses the same SharedPreferences
     * object.
     */
    private val loginSharedPreference: SharedPreferences =
        context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)

    fun saveIsTestingVersion(isTestingVersion: Boolean) {
        loginSharedPreference.saveBoolean(Companion.IS_TESTING_VERSION, isTestingVersion)
    }

    fun isTestingVersion(): Boolean {
        return loginSharedPreference.getBooleanPref(Companion.IS_TESTING_VERSION)
    }

    fun saveUserId(userId: Int) {
        loginSharedPreference.saveInt(
            Companion.USER_ID,
            userId
        )
    }

    /**
     * Reads through the platform getInt with -1 as the default, so -1 means no user id has been
     * saved yet.
     */
    val userId: Int get() {
        return loginSharedPreference.getInt(Companion.USER_ID, -1)
    }

    /**
     * The key is APP_ID with testSuffix appended, so testSuffix "_test" gives "app_id_test";
     * getAppId must be called with the same suffix to read the value back.
     */
    fun saveAppId(appId: Int, testSuffix: String) {
        loginSharedPreference.saveInt(Companion.APP_ID + testSuffix, appId)
    }

    fun getAppId(testSuffix: String): Int {
        return loginSharedPreference.getIntPref(Companion.APP_ID + testSuffix)
    }

    fun saveFirstTimeUse(firstTime: Boolean) {
        loginSharedPreference.saveBoolean(Companion.FIRST_TIME, firstTime)
    }

    /**
     * Defaults to true, so a fresh install reports first use until saveFirstTimeUse(false) is
     * called.
     */
    val firstTimeUse: Boolean get() {
        return loginSharedPreference.getBoolean(Companion.FIRST_TIME, true)
    }

    fun savePushToken(pushToken: String?) {
        loginSharedPreference.saveString(Companion.REGISTER_ID, pushToken)
    }

    fun getPushToken(): String? {
        return loginSharedPreference.getStringPref(Companion.REGISTER_ID)
    }

    fun saveEmail(email: String?) {
        loginSharedPreference.saveString(Companion.EMAIL, email)
    }

    fun getEmail(): String? {
        return loginSharedPreference.getStringPref(Companion.EMAIL)
    }

    fun saveRestaurantId(restaurantId: Int) {
        loginSharedPreference.saveInt(Companion.RESTAURANT_ID, restaurantId)
    }

    fun getRestaurantId(): Int {
        return loginSharedPreference.getIntPref(Companion.RESTAURANT_ID)
    }

    fun saveLoginToken(loginToken: String) {
        loginSharedPreference.saveString(Companion.LOGIN_TOKEN, loginToken)
    }

    fun getLoginToken(): String? {
        return loginSharedPreference.getStringPref(Companion.LOGIN_TOKEN)
    }

    fun saveCurrentOrderId(orderId: Int) {
        loginSharedPreference.saveInt(Companion.CURRENT_ORDER_ID, orderId)
    }

    fun getCurrentOrderId(): Int {
        return loginSharedPreference.getIntPref(Companion.CURRENT_ORDER_ID)
    }

    /**
     * The key is the user id followed by "_logo_url", so userId "42" gives "42_logo_url"; each
     * user keeps a separate logo URL, and the white-label flag below uses the same pattern.
     */
    fun saveLogoUrl(userId: String, logoUrl: String) {
        loginSharedPreference.saveString(userId + Companion.LOGO_URL, logoUrl)
    }

    fun getLogoUrl(userId: String): String? {
        return loginSharedPreference.getStringPref(userId + Companion.LOGO_URL)
    }

    fun saveIsWhiteLabel(userId: String, isWhiteLabel: Boolean) {
        loginSharedPreference.saveBoolean(userId + Companion.IS_WHITE_LABEL, isWhiteLabel)
    }

    fun isWhiteLabel(userId: String): Boolean {
        return loginSharedPreference.getBooleanPref(userId + Companion.IS_WHITE_LABEL)
    }

    fun saveJustLoggedIn(justLoggedIn: Boolean) {
        loginSharedPreference.saveBoolean(Companion.JUST_LOGGED_IN, justLoggedIn)
    }

    fun isJustLoggedIn(): Boolean {
        return loginSharedPreference.getBooleanPref(Companion.JUST_LOGGED_IN)
    }

    fun saveFirstTimeStep(firstTimeStep: Int) {
        loginSharedPreference.saveInt(Companion.FIRST_TIME_STEP, firstTimeStep)
    }

    /**
     * Defaults to -1 when no step has been saved.
     */
    val firstTimeStep: Int get() {
        return loginSharedPreference.getInt(Companion.FIRST_TIME_STEP, -1)
    }

    fun saveFirstTimeAnotherOrder(firstTimeAnotherOrder: Boolean) {
        loginSharedPreference.saveBoolean(Companion.FIRST_TIME_ANOTHER_ORDER, firstTimeAnotherOrder)
    }

    val isFirstTimeAnotherOrder: Boolean get() {
        return loginSharedPreference.getBooleanPref(Companion.FIRST_TIME_ANOTHER_ORDER)
    }

    companion object {

        fun instance(context: Context): LoginPreferenceUtils {
            return LoginPreferenceUtils(context)
        }

        /**
         * This is the file name for login data; LOGO_URL and IS_WHITE_LABEL are appended to a user
         * id and start with an underscore, giving keys such as "42_is_white_label".
         */
        private const val LOGIN_PREFS = "LoginSharedPreferences"
        private const val IS_TESTING_VERSION = "is_testing_version"
        private const val USER_ID = "user_id"
        private const val APP_ID = "app_id"
        private const val FIRST_TIME = "FirstTimeUse"
        private const val REGISTER_ID = "register_id"
        private const val EMAIL = "user_email"
        private const val RESTAURANT_ID = "restaurant_id"
        private const val LOGIN_TOKEN = "LoginToken"
        private const val CURRENT_ORDER_ID = "current_order_id"
        private const val LOGO_URL = "_logo_url"
        private const val IS_WHITE_LABEL = "_is_white_label"
        private const val JUST_LOGGED_IN = "just_logged_in"
        private const val FIRST_TIME_STEP = "FirstTimeStep"

        private const val FIRST_TIME_ANOTHER_ORDER = "FirstTimeAnotherOrder"
    }
}
