package com.galralor.restaurantapp.utils.tls

import android.os.Build
import android.util.Log

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Enables TLS v1.2 when creating SSLSockets.
 *
 * @see SSLSocketFactory
 */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    /**
     * Cipher suites come unchanged from the delegate; only enabled protocols are altered.
     */
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return patchForTls12(delegate.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket? {
        return patchForTls12(delegate.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return patchForTls12(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket? {
        return patchForTls12(delegate.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        return patchForTls12(delegate.createSocket(address, port, localAddress, localPort))
    }

    /**
     * Adds TLS 1.2 to whatever the delegate already enabled; non-SSL sockets pass through
     * unchanged.
     */
    private fun patchForTls12(socket: Socket): Socket {
        (socket as? SSLSocket)?.let {
            it.enabledProtocols = it.enabledProtocols + TlsVersion.TLS_1_2.javaName()
            return it
        }
        return socket
    }

    companion object {
        const val MIN_TLS_VERSION = "TLSv1.2"
        const val LAST_TLS_VERSION = "TLSv1.3"

        /**
         * A null KeyStore selects the system default CA store. Because this is lazy, a missing
         * X509TrustManager throws on first use inside the try in enableTls12.
         */
        private val trustManager by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                    .trustManagers
                    .first { it is X509TrustManager } as X509TrustManager
        }

        @JvmStatic
        fun OkHttpClient.Builder.enableTls12(): OkHttpClient.Builder {
            // Only below API 22; newer devices keep OkHttp's default socket factory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    // Any failure here is logged and the builder is returned without the custom
                    // factory.
                    val sc = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    sc.init(null, arrayOf<TrustManager>(trustManager), null)
                    // OkHttp takes the trust manager alongside the factory; it must be the one the
                    // context was initialised with.
                    sslSocketFactory(Tls12SocketFactory(sc.socketFactory), trustManager)
                } catch (exc: Exception) {
                    Log.e("Tls12SocketFactory", "Error while setting TLS 1.2 compatibility", exc)
                }
            }

            return this
        }
    }
}
