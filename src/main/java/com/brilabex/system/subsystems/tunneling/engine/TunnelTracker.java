/*
 * Keeps live tunnel sessions in a concurrent map keyed by tid, and runs a background task that
 * cancels and drops sessions that report themselves expired. The constructor starts a
 * single-thread scheduler that first inspects one second after creation and then every 250 ms.
 * That task works on the same map used by insert, remove and the getters. insert also raises a
 * running total that counts only successful insertions and is not lowered by removals. stop clears
 * the map and shuts the scheduler down, after which no reaping happens.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles storing and reaping expired tunnels.
 *
 */
public class TunnelTracker {

    private static Logger LOG = LoggerFactory.getLogger(TunnelTracker.class);

    //Initial delay in milliseconds
    private static int INITIAL_DELAY = 1000;
    //Check every 250 ms for stalled tunnels
    private static int FREQUENCY = 250;

    private ScheduledExecutorService               monitor;
    private ConcurrentHashMap<String, TunnelSession> active;
    private AtomicLong                               totalTunnelCount;

    public TunnelTracker() {
        LOG.info("Creating new Tunnel Tracker");

        this.active           = new ConcurrentHashMap<String, TunnelSession>();
        this.totalTunnelCount = new AtomicLong(0);

        //Inspect all tunnels for expired timeouts
        this.monitor = Executors.newSingleThreadScheduledExecutor();
        // The Inspector is handed the live map itself, so its removals are seen at once by
        // getTunnel and getTunnels, and inserts are picked up on its next pass.
        this.monitor.scheduleAtFixedRate(new Inspector(this.active), INITIAL_DELAY, FREQUENCY, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the tunneling engine by terminating the monitor thread and clearing active tunnels.
     */
    public void stop() {
        // The map is cleared before shutdown, so sessions still present are dropped without the
        // inspector cancelling them.
        this.active.clear();
        this.monitor.shutdown();
        try {
            // Waits up to 10 s for a running inspection to finish, then interrupts it and waits up
            // to 60 s more before only logging.
            if (!monitor.awaitTermination(10, TimeUnit.SECONDS)) {
                monitor.shutdownNow();
                if (!monitor.awaitTermination(60, TimeUnit.SECONDS)) {
                    LOG.warn("TunnelTracker did not shut down within 60 seconds. Attempting to force shutdown.");
                }
            }
        } catch (InterruptedException ie) {
            monitor.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    public TunnelSession getTunnel(String tid) {
        return this.active.get(tid);
    }

    public List<TunnelSession> getTunnels() {
        // Returns a snapshot copy: later inserts or removals do not show in the list, and callers
        // cannot modify it.
        List<TunnelSession> tunnels = new ArrayList<TunnelSession>(this.active.values());
        return Collections.unmodifiableList(tunnels);
    }

    public boolean insert(TunnelSession tunnel) {
        boolean inserted = false;

        // putIfAbsent makes a duplicate tid a no-op that returns false, keeping the first session
        // and leaving the total unchanged.
        if (this.active.putIfAbsent(tunnel.getTid(), tunnel) == null) {
            inserted = true;
            this.totalTunnelCount.getAndIncrement();
        }

        return inserted;
    }

    public void remove(String tid) {
        this.active.remove(tid);
    }

    public long getTotalTunnelCount() {
        return this.totalTunnelCount.get();
    }

    public void resetTotalTunnelCount() {
        this.totalTunnelCount.set(0);
    }

    private class Inspector implements Runnable {

        private Map<String, TunnelSession> tunnels;
        /**
         * Reused on every run; the single-thread scheduler never runs two inspections at once, so
         * this list is not shared concurrently.
         */
        private List<String>               removals;

        public Inspector(Map<String, TunnelSession> tunnels) {
            this.tunnels  = tunnels;
            this.removals = new ArrayList<String>();
        }

        @Override
        public void run() {
            // Expired sessions are cancelled with a gateway-timeout status during the pass, and
            // their tids are collected so removal happens after the loop.
            for (TunnelSession tunnel : this.tunnels.values()) {
                if (tunnel.isExpired()) {
                    tunnel.cancel(RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT,
                                  "Tunnel has been idle for longer than " + tunnel.getTimeout() + " ms");
                    this.removals.add(tunnel.getTid());
                }
            }

            for (String tid : this.removals) {
                this.tunnels.remove(tid);
            }
            // Clearing stops tids from one pass being removed again on the next.
            this.removals.clear();
        }
    }

}
