/*
 * Drives the scheduler's start-event check through its startEventMap. Entries stamped 120000 ms in
 * the past are treated as timed out by the check, which runs every second, and are resent. An
 * entry already at retry count 2 is dropped instead and reported as a send error naming times:3.
 * An acknowledged start leaves the map without a resend.
 */
package com.baidu.aip.talker.command.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.facade.send.StartEvent;

import org.junit.Test;

public class StartEventCheckTest extends ServiceTestBase {

    private static final String ACKED = "test-call-acked-000001";
    private static final String RESENT = "test-call-resent-00001";
    private static final String GIVEN_UP = "test-call-given-up-001";

    @Test
    public void unackedStartIsResentUntilTheLastTryThenReported() throws Exception {
        start("upload.startEventCheckInSeconds", "1", "upload.startEvent.timeout", "60");
        Scheduler scheduler = field(controller, "scheduler");
        StartEventMap map = scheduler.startEventCheckCommandFactory.startEventMap;
        long longAgo = System.currentTimeMillis() - 120000;
        map.put(RESENT, new StartEventCheck(startEvent(RESENT), longAgo));
        StartEventCheck lastTry = new StartEventCheck(startEvent(GIVEN_UP), longAgo);
        // At 2 the next timeout is the third try, so the error reads "times:3 ,event:" followed by
        // the callId.
        lastTry.retryCount.set(2);
        map.put(GIVEN_UP, lastTry);
        controller.send(startEvent(ACKED));

        await("the acked start to leave the map", () -> !map.containsKey(ACKED));
        await("the timed-out start to be resent and acked", () -> !map.containsKey(RESENT));
        await("the error after the last try", () -> listener.hasSendError("times:3 ,event:" + GIVEN_UP));
        assertFalse(map.containsKey(GIVEN_UP));
        assertFalse(listener.hasSendError(RESENT));
        // RESENT was only put into the map and never sent, so its single upload must be the
        // resend.
        assertEquals("uploads of the resent start", 1,
                listener.beforeUpload.stream().filter(info -> RESENT.equals(info.getCallId())).count());
    }

    private static StartEvent startEvent(String callId) {
        StartEvent event = new StartEvent();
        event.setCallId(callId);
        return event;
    }
}
