/*
 * Supplies TLS sockets to the HTTP client from its own SSLContext. The constructor initialises
 * that context with the platform's default trust managers, and both socket-creating overrides
 * delegate to its socket factory.
 */
package com.fensaren.kirolbet.managers;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DefaultTrustSocketFactory extends SSLSocketFactory {

    /**
     * Field initialisers run after super() and before the constructor body, so the context exists
     * when init is called; its NoSuchAlgorithmException is why the constructor declares that
     * exception.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public DefaultTrustSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Server certificates are checked against the platform's default trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected sockets also come from sslContext, so both creation paths share the same
        // trust settings.
        return sslContext.getSocketFactory().createSocket();
    }
}
