package com.galmemex.jci.dalseojc;

import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stub.AppServer;

/**
 * Starts the server's stand-in before the tests run: once Robolectric has set up TLS in a
 * test, the JDK's TLS server no longer starts.
 */
public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        new AppServer(Paths.get("stubs/server/seed"))
                .start(System.getProperty("javax.net.ssl.trustStore"), "changeit", 443);
    }
}
