/*
 * Periodically scans the map of start events still awaiting an acknowledgement. Each event older
 * than the timeout is resent, and once its attempt count reaches the configured limit it is
 * removed from the map and an error is reported. Age is always measured from the event's original
 * startMs, which this class never updates, so after the timeout every run counts another attempt.
 */
package com.baidu.aip.talker.command.background;

import com.baidu.aip.talker.command.upload.Uploader;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * check if the event start is acknowledged timely.
 * if the acknowledged is too later,we will resend the event start again.
 * if the event fails the configured number of times, we will callback error
 */
public class StartEventCheckCommand implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(StartEventCheckCommand.class);

    private StartEventMap startEventMap;

    private Uploader uploader;

    /**
     * Static, so the overlap guard is shared by all instances, not held per instance.
     */
    private static volatile boolean running = false;

    private int tryTimes;

    private int timeoutMs;

    public StartEventCheckCommand(StartEventMap startEventMap, Uploader uploader) {
        this.startEventMap = startEventMap;
        this.uploader = uploader;
        // Configured in seconds and stored in milliseconds: the default 2 becomes 2000.
        this.timeoutMs = Conf.getInt("upload.startEvent.timeout", 2) * 1000;
        this.tryTimes = Conf.getInt("upload.startEvent.timeout.tryTimes", 3);
    }

    @Override
    public void run() {
        // An overlapping run is reported but not skipped, so both scans then proceed.
        if (running) {
            String message = "old StartEventCheckCommand is not finished";
            logger.error(message);
            ErrorCallbackHandler.sendError(message);
        }
        try {
            running = true;
            Iterator<Map.Entry<String, StartEventCheck>> iterator = startEventMap.entrySet().iterator();
            long now = System.currentTimeMillis();
            while (iterator.hasNext()) {
                Map.Entry<String, StartEventCheck> entry = iterator.next();
                StartEventCheck startEventCheck = entry.getValue();
                long timeCost = now - startEventCheck.getStartMs();
                if (timeCost > timeoutMs) {
                    // Example: startMs 1000 and now 3500 give a cost of 2500, which is over 2000
                    // and counts one attempt. With tryTimes 3, the first two timed-out runs get
                    // amounts 1 and 2 and resend; the third gets 3 and gives up.
                    int amount = startEventCheck.retryCount.getAndIncrement() + 1;
                    if (amount >= tryTimes) {
                        //timeout reach the max amount ,then callback error for this event
                        String callId = entry.getKey();
                        // Removing through the map during iteration is allowed, because
                        // ConcurrentHashMap iterators are weakly consistent and never throw
                        // ConcurrentModificationException.
                        startEventMap.remove(callId);

                        String errorMsg = "Event check fail to recieve ack , times:" + amount + " ,event:" + callId;
                        ErrorCallbackHandler.sendError(errorMsg);
                    } else {
                        //if event start timeout ,then resend again
                        try {
                            Event event = startEventCheck.getEvent();
                            // The send timestamp is refreshed on each resend, while startMs stays
                            // as it was.
                            event.setSendTs(System.currentTimeMillis());
                            uploader.send((SendData) event);
                        } catch (SendException e) {
                            ErrorCallbackHandler.sendError(e);
                        }
                    }
                }
            }
        } finally {
            running = false;
        }
    }

}
