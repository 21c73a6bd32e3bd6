/*
 * Holds three process-wide flags in AtomicBooleans so every thread reads the latest value: full
 * shutdown, a softer stop request, and whether the download thread is active. shutdown sets both
 * stop flags, so isStopRequested is true whenever isShutdown is; requestStop sets only the
 * request. reset clears all three.
 */
package com.baidu.aip.talker.common;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获得准备好标识全局开关.
 * 
 */
public class GlobalSwitch {

    private static final Logger LOG = LoggerFactory
            .getLogger(GlobalSwitch.class);
    private static AtomicBoolean shutdown = new AtomicBoolean(false);
    private static AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Uploader.start waits on this flag, and heartbeat timeouts are reported only while it is
     * true.
     */
    private static AtomicBoolean downloadThreadActive = new AtomicBoolean(false);

    public static void shutdown() {
        stopRequested.set(true);
        // Set after stopRequested, so a thread that sees shutdown also sees the stop request.
        shutdown.set(true);
    }

    public static void requestStop() {
        stopRequested.set(true);
    }

    public static boolean isShutdown() {
        return shutdown.get();
    }

    public static boolean isStopRequested() {
        return stopRequested.get();
    }

    public static void setIsDownloadThreadActive(boolean isActive) {
        downloadThreadActive.set(isActive);
        LOG.info("isDownloadThreadActive:" + isActive);
    }

    public static boolean isDownloadThreadActive() {
        return downloadThreadActive.get();
    }

    public static void reset() {
        shutdown.set(false);
        downloadThreadActive.set(false);
        stopRequested.set(false);
    }
}
