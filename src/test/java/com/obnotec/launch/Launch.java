package com.obnotec.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

import stubs.server.SyncServer;

/**
 * The start command: starts the sync server stand-in, then runs the app under Robolectric (AppRun)
 * from MeconActivity, or from the activity named by -Dlaunch.activity with -Dlaunch.extras. Prints
 * the visible texts of the screen reached and writes target/screenshots/&lt;Activity&gt;.png. The app's
 * database and preferences are kept in target/app-state between runs.
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        SyncServer.start(Paths.get("target", "sync-server"));
        Result r = JUnitCore.runClasses(AppRun.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
