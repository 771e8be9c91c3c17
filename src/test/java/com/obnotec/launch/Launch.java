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
 * database and preferences are kept in target/app-state between runs. With -Dlaunch.signin=email:password
 * the account is registered on the stand-in server (if new) and signed in from the screen reached.
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        SyncServer server = SyncServer.start(Paths.get("target", "sync-server"));
        String signin = System.getProperty("launch.signin", "");
        if (signin.contains(":")) {
            // The stand-in server knows the account from then on (kept in target/sync-server).
            try {
                server.store().register(signin.substring(0, signin.indexOf(':')), signin.substring(signin.indexOf(':') + 1), null, null);
            } catch (Exception alreadyThere) {
                // registered by an earlier run
            }
        }
        Result r = JUnitCore.runClasses(AppRun.class);
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
