package com.fensaren.kirolbet;

import com.fensaren.kirolbet.standin.StandInServer;

import java.net.BindException;

/**
 * Starts the operator-server stand-in once per test JVM on the port that the app's host settings name
 * (also when Robolectric loads this class again in another sandbox), waiting while another process holds it.
 */
public final class StandIn {
    private StandIn() {
    }

    public static synchronized void ensure() throws Exception {
        if (System.getProperty("standin.running") != null) return;
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                StandInServer.start(StandInServer.DEFAULT_PORT);
                System.setProperty("standin.running", "true");
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(500);
            }
        }
    }
}
