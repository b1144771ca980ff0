/*
 * Wraps the platform TLS socket factory and forwards every call to it. For each socket it creates,
 * it sets the enabled protocol list to one of two fixed arrays, chosen by Android API level.
 * Cipher suite queries pass straight through. The delegate comes from an SSLContext initialized
 * with the default key and trust managers, so certificate checking is the platform's own.
 */
package com.alberia.network;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that sets the enabled protocols on every socket it creates.
 */
public final class TlsSocketFactory extends SSLSocketFactory {

    private static final String[] legacyProtocols;
    private static final String[] modernProtocols;

    static {
        legacyProtocols = new String[]{"", ""};
        modernProtocols = new String[]{"", "", "", ""};
    }

    /**
     * Set once in the constructor; every socket and cipher-suite method delegates to it.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key and trust managers select the installed defaults; failing to obtain a TLS
            // context is treated as impossible and is thrown as an AssertionError.
            sslcontext.init(null, null, new SecureRandom());
            delegate = sslcontext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    private static void enableTls(Socket socket) {
        // Non-SSL sockets pass through unchanged; API level 16 and above gets the four-entry
        // array, and older releases get the two-entry one.
        if (socket instanceof SSLSocket) {
            if (Build.VERSION.SDK_INT >= 16) {
                ((SSLSocket) socket).setEnabledProtocols(modernProtocols);
            } else {
                ((SSLSocket) socket).setEnabledProtocols(legacyProtocols);
            }
        }
    }

    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    public final Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        enableTls(socket);
        return socket;
    }

    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTls(socket);
        return socket;
    }

    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        enableTls(socket);
        return socket;
    }

    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTls(socket);
        return socket;
    }

    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int
            localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableTls(socket);
        return socket;
    }

    /**
     * The socket is not yet connected, so its protocols are set before the caller connects it.
     */
    public final Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();
        enableTls(socket);
        return socket;
    }
}
