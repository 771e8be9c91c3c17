package com.obnotec.testing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubs.server.SyncServer;

/**
 * Makes the sync server stand-in's certificate before the first test, so that its trust store
 * exists before anything in the test JVM (Firebase at an app's start, say) sets up TLS and reads
 * -Djavax.net.ssl.trustStore. The tests start the server itself. Registered as surefire's JUnit
 * listener.
 */
public class SyncServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Path dir = Paths.get("target", "sync-server").toAbsolutePath();
        Files.createDirectories(dir);
        SyncServer.ensureCertificate(dir);
    }
}
