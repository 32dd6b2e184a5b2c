/*
 * Supplies Apache HttpClient with TLS sockets, each instance drawing them from one SSLContext
 * created lazily on the first socket request. connectSocket is the path the connection manager
 * calls. It takes or creates a socket, binds and connects it using the timeouts in the request
 * params, then verifies the host name before returning it.
 */
package com.unionpay.tsm.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache socket factory that creates every socket from its own TLS context, which validates
 * through CertTrustManager, and checks the server's host name with the parent's verifier.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Null until a socket is first requested; if creation fails, the field stays null and the next
     * request tries again.
     */
    private SSLContext sslContext;

    // Builds a TLS context that validates server certificates through CertTrustManager.
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave both to the provider defaults.
            sslContext.init(null,
                    new TrustManager[] { new CertTrustManager() }, null);
            return sslContext;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port,
            InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in by the caller is used as is; it must be an SSLSocket or the cast
        // throws.
        SSLSocket sslSock = (SSLSocket) ((sock != null) ? sock : createSocket());

        if ((localAddress != null) || (localPort > 0)) {
            // A negative local port becomes 0, so the system picks a free local port.
            if (localPort < 0) {
                localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress,
                    localPort);
            sslSock.bind(isa);
        }

        // A connect timeout of 0 waits without limit, as Socket.connect defines.
        sslSock.connect(remoteAddress, connTimeout);
        sslSock.setSoTimeout(soTimeout);
        // The certificate must also name the host that was asked for.
        try {
            getHostnameVerifier().verify(host, sslSock);
        } catch (IOException e) {
            sslSock.close();
            throw e;
        }
        return sslSock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        return getSslContext().getSocketFactory().createSocket(socket, host,
                port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        // All instances compare equal and share one hash code, even though each holds its own
        // context.
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }

    public static TlsSocketFactory getSocketFactory() {
        // Returns a new instance on every call, so each caller gets a separate context.
        return new TlsSocketFactory();
    }

    protected TlsSocketFactory() {
        // The parent gets no platform socket factory; every socket is instead created by the
        // overrides here from getSslContext.
        super((javax.net.ssl.SSLSocketFactory) null);
    }
}
