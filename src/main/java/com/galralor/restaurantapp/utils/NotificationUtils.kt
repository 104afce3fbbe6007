package com.galralor.restaurantapp.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.galralor.restaurantapp.ConnectivityWifiDataActivity
import com.galralor.restaurantapp.LogMng
import com.galralor.restaurantapp.MainActivity
import com.galralor.restaurantapp.R
import com.galralor.restaurantapp.ResourceMng

/**
 *
 * A common notification helper to create, show and close notifications.
 */
object NotificationUtils {
    /**
     * Fixed ids: posting again with the same id replaces the shown notification, and cancel
     * removes it by that id.
     */
    private const val CONNECTIVITY_ID = 5
    const val GENERAL_ID = 2

    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val name = context.getString(R.string.notification_channel_id)
            val description = context.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            // The first argument is the channel id. It must equal the id the builders use, or API
            // 26+ drops their notifications. IMPORTANCE_LOW posts without sound.
            val channel = NotificationChannel(name, description, importance)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getNotificationManager(context)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * General notifications share GENERAL_ID and are ongoing, so each one replaces the last and
     * cannot be swiped away.
     */
    fun showGeneralNotification(context: Context, title: String, text: String, notificationIntent: Intent, largeIconDrawable: Int = R.drawable.mini_logo_leaf) {
        val largeIcon: Bitmap = BitmapFactory.decodeResource(
                context.resources,
                largeIconDrawable)
        showNotification(context, GENERAL_ID, title, text, notificationIntent, true, null, largeIcon)
    }

    fun showConnectivityExtraNotification(context: Context) {
        val notificationIntent = Intent(context, ConnectivityWifiDataActivity::class.java)
        // Mobile data off with Wi-Fi on sets "data"; every other case sets "wifi_and_data".
        if (!Utils.isMobileEnabled(context) && Utils.isWifiEnabled(context)) {
            notificationIntent.putExtra("data", true)
        } else {
            notificationIntent.putExtra("wifi_and_data", true)
        }
        val title = ResourceMng.getInstance(context).getString(R.string.notification_status_title, "notification_status_title")
        val message = ResourceMng.getInstance(context).getString(R.string.general_internet_no_connectivity, "general_internet_no_connectivity")
        showNotification(context, CONNECTIVITY_ID, title, message, notificationIntent, true)
    }

    fun showOrderNotification(context: Context, orderId: Int, title: String, text: String, largeIconDrawable: Int = R.drawable.mini_logo_leaf) {
        val largeIcon: Bitmap = BitmapFactory.decodeResource(
                context.resources,
                largeIconDrawable)
        val notificationIntent = Intent(context, MainActivity::class.java)
        // Order 1337 opens MainActivity without ORDER_ID_EXTRA; any other id passes it through.
        if (orderId != 1337) notificationIntent.putExtra(ORDER_ID_EXTRA, orderId)

        // Order notifications are dismissable, use the order id as notification id, and broadcast
        // this action when swiped away.
        val deleteIntent = Intent("notification_cancelled")
        showNotification(context, orderId, title, text, notificationIntent, false, deleteIntent, largeIcon)
    }

    private fun showNotification(
            context: Context,
            notificationId: Int,
            title: String,
            text: String,
            contentIntent: Intent,
            ongoing: Boolean = false,
            deleteIntent: Intent? = null,
            largeIcon: Bitmap? = null) {
        val builder = NotificationCompat.Builder(context, context.resources.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.mini_logo_leaf)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)

        // Clears activities above the target and delivers to an existing instance through
        // onNewIntent instead of recreating it.
        contentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        if (deleteIntent != null) {
            // FLAG_CANCEL_CURRENT drops any earlier delete PendingIntent for this action and makes
            // a new one.
            builder.setDeleteIntent(
                    PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT))
        }
        val notification = builder.build()
        getNotificationManager(context).notify(notificationId, notification)
    }

    fun cancelConnectivityNotification(context: Context) {
        getNotificationManager(context).cancel(CONNECTIVITY_ID)
    }

    fun cancelAll(context: Context) {
        // A SecurityException here is logged and swallowed, so callers never see it.
        try {
            getNotificationManager(context).cancelAll()
        } catch (e: SecurityException) {
            LogMng.addNewLog(context, "NotificationUtils: cancelAll")
        }
    }

    /**
     * Minimal notification on the same channel, with no title, tap action or large icon.
     */
    fun getServiceNotification(context: Context): Notification =
            NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                    .setContentText(context.getString(R.string.checking_for_order))
                    .setSmallIcon(R.drawable.mini_logo_leaf).build()

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
