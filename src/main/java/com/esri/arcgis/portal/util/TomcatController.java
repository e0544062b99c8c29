package com.esri.arcgis.portal.util;

import java.util.concurrent.Semaphore;

/**
 * Stops the web server on request; the launcher that waits here then starts it again,
 * as a service manager would.
 */
public class TomcatController {

    private static final Semaphore STOP_REQUESTS = new Semaphore(0);

    /** Asks for the server to stop once the given time has passed. */
    public void stopServerAynchronously(long millis) {
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(millis);
                STOP_REQUESTS.release();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "server-stopper");
        stopper.setDaemon(true);
        stopper.start();
    }

    /** Blocks until a stop is asked for. */
    public static void awaitStopRequest() throws InterruptedException {
        STOP_REQUESTS.acquire();
        STOP_REQUESTS.drainPermits();
    }
}
