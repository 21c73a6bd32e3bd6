package com.baidu.aip.talker.command.background;

import com.baidu.aip.talker.facade.send.Event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * the start event check data
 */
public class StartEventCheck {

    // the event start to be sent
    private Event event;

    // the timestamp event start to be sent ,in ms
    private long startMs;

    // the try times for the event
    AtomicInteger retryCount;

    /**
     * Records an event awaiting its ack and the time sending began; the retry count starts at zero
     * and is atomic so the check job can bump it.
     */
    public StartEventCheck(Event event, long startMs) {
        this.event = event;
        this.startMs = startMs;
        this.retryCount = new AtomicInteger(0);
    }

    public Event getEvent() {
        return event;
    }

    public long getStartMs() {
        return startMs;
    }


}
