/*
 * Builds two TLS 1.2 contexts from one keystore loaded from the class path. The server context
 * presents the keystore's keys, and the client context trusts the certificates held in that same
 * keystore. Both socket kinds use the loopback address only. The single instance is created on the
 * first getInstance call through the lazy holder.
 */
package com.huawei.code.complete.remote.server;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory that creates SSL server socket or client socket.
 * Used for all the sockets for server-client communication.
 */
public class SocketFactory {

    private static final String PROTOCOL = "TLSv1.2";
    private static final String KEY_STORE = "java_model_keystore.jks";
    private static final char[] PHRASE = "<keystore-password>".toCharArray();

    /**
     * SSLContext.getInstance can throw, which is one reason the constructor declares Exception;
     * both contexts are initialized later, in the constructor.
     */
    private final SSLContext serverContext = SSLContext.getInstance(PROTOCOL);
    private final SSLContext clientContext = SSLContext.getInstance(PROTOCOL);

    /**
     * Initialized on the first getInstance call. A failure here reaches that first caller as
     * ExceptionInInitializerError, and later callers as NoClassDefFoundError.
     */
    private static class LazyHolder {
        private static final SocketFactory INSTANCE;

        static {
            try {
                INSTANCE = new SocketFactory();
            } catch (Exception e) {
                throw new IllegalArgumentException(e); // fail fast
            }
        }
    }

    private SocketFactory() throws Exception {
        // Initialize the keystore.
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // If the resource is missing the stream is null, and KeyStore.load(null, ...) then yields
        // an empty keystore instead of failing.
        try (final InputStream inputStream = getClass().getClassLoader().getResourceAsStream(KEY_STORE)) {
            keyStore.load(inputStream, PHRASE);
        }

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PHRASE);
        // Null trust managers and null random make the context use the platform defaults.
        this.serverContext.init(keyManagerFactory.getKeyManagers(), null, null);

        final TrustManagerFactory trustManagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerfactory.init(keyStore);
        this.clientContext.init(null, trustManagerfactory.getTrustManagers(), null);
    }

    public static SocketFactory getInstance() {
        return LazyHolder.INSTANCE;
    }

    ServerSocket createServerSocket(int portId) throws Exception {
        // Backlog 0 lets the implementation choose its default queue length.
        return this.serverContext.getServerSocketFactory().createServerSocket(portId, 0, InetAddress.getLoopbackAddress());
    }

    Socket createClientSocket(int portId) throws Exception {
        final Socket socket = this.clientContext.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), portId);
        // Keep-alive is set on every client socket.
        socket.setKeepAlive(true);
        return socket;
    }

}
