/*
 * Replaces the default HttpsURLConnection socket factory while an instance is open, either failing
 * every connection or holding back one list request. The constructor installs the instance; close
 * reinstates the factory saved at construction and then releases any held request. Every
 * createSocket overload first calls connect, which throws, blocks or lets the call through, and
 * then delegates to the saved factory. Tests open it in try-with-resources, so the normal network
 * returns even when an assertion fails.
 */
package com.galmemex.jci.dalseojc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The network the app's HTTPS requests meet until this is closed: dropped, or slow for one list. */
final class Network extends SSLSocketFactory implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so this is the factory in effect just
     * before this object is installed, and the one close restores.
     */
    private final SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final boolean dropped;
    /**
     * Set by the first list connection, so only one request is held and later ones pass through.
     */
    private final AtomicBoolean listHeld = new AtomicBoolean();
    /**
     * Counted down when the held request starts waiting, which releases awaitHeld; letGo is
     * counted down by close to release the request itself.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch letGo = new CountDownLatch(1);

    private Network(boolean dropped) {
        this.dropped = dropped;
        HttpsURLConnection.setDefaultSSLSocketFactory(this);
    }

    /** Every connection fails. */
    static Network offline() {
        return new Network(true);
    }

    /** The next list load (a screen's getList) waits until this is closed; the rest go through. */
    static Network holdingNextListLoad() {
        return new Network(false);
    }

    /** Returns once the held list load has asked for its page. */
    void awaitHeld() throws InterruptedException {
        held.await();
    }

    @Override
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(online);
        letGo.countDown();
    }

    private void connect() throws IOException {
        if (dropped)
            throw new SocketException("network is unreachable");
        // A connection counts as a list load when any frame on the calling thread's stack belongs
        // to a method named getList.
        boolean list = StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("getList")));
        // compareAndSet lets only the first such connection block, even if several threads reach
        // this point at the same time.
        if (list && listHeld.compareAndSet(false, true)) {
            held.countDown();
            try {
                // Blocks the connecting thread until close; an interrupt becomes a
                // SocketException, so the caller sees an ordinary network failure.
                letGo.await();
            } catch (InterruptedException e) {
                throw new SocketException("interrupted");
            }
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        connect();
        return online.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        connect();
        return online.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        connect();
        return online.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        connect();
        return online.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        connect();
        return online.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        connect();
        return online.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return online.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return online.getSupportedCipherSuites();
    }
}
