package com.galralor.restaurantapp.utils.tls

import android.content.Context
import android.util.Log

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import java.security.NoSuchAlgorithmException

import javax.net.ssl.SSLContext

/**
 * Installs a security provider through Play services only when the default protocols list neither
 * TLSv1.2 nor TLSv1.3.
 */
fun checkForTls12(context: Context) {
    try {
        val defaultProtocols = SSLContext.getDefault().defaultSSLParameters.protocols
        if (!defaultProtocols.contains(Tls12SocketFactory.MIN_TLS_VERSION) && !defaultProtocols.contains(Tls12SocketFactory.LAST_TLS_VERSION)) {
            installTls12(context)
        }
    } catch (e: NoSuchAlgorithmException) {
        // Without a default SSLContext nothing is installed; the error is only logged.
        Log.e("TLSUtils", "checkForTls12", e)
    }
}

private fun installTls12(context: Context): Boolean {
    try {
        // Blocks until the provider is installed or fails, so keep it off the main thread.
        ProviderInstaller.installIfNeeded(context)
        return true
    } catch (e: GooglePlayServicesRepairableException) {
        // Indicates that Google Play services is out of date, disabled, etc.
        GoogleApiAvailability.getInstance().showErrorNotification(context, e.connectionStatusCode)
        return false
    } catch (e: GooglePlayServicesNotAvailableException) {
        // Indicates a non-recoverable error.
        return false
    }
}
