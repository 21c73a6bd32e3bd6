package com.baidu.aip.talker.command.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.facade.send.AudioData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class UploadTimeoutRecoveryTest extends ServiceTestBase {

    @Test
    public void expiredPackageStartsOneExtraCommandWithinTheBound() throws Exception {
        start("http.upload.package.sendTimeoutInMs", "1000", "upload.http.heartBeatDuration", "500",
                "http.upload.requestDurationInSeconds", "3", "upload.maxThreadNum", "1");
        // heartbeats go out every second; their acks clear their entries, so none times out
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            assertFalse("a heartbeat timed out", extraCommandRunning());
            Thread.sleep(20);
        }
        assertTrue(controller.getStatByKey("download-audio-data-times") >= 4);
        assertTrue(listener.sendErrors.isEmpty());

        AtomicBoolean stalledStopFlag = new AtomicBoolean();
        UploadTimeoutManager.add("stalled-1", "uploadT-stalled", new AudioData(), stalledStopFlag);
        await("an extra upload command", UploadTimeoutRecoveryTest::extraCommandRunning);
        assertTrue(stalledStopFlag.get());

        UploadTimeoutManager.add("stalled-2", "uploadT-stalled-2", new AudioData(), new AtomicBoolean());
        await("the extra bound error", () -> listener.hasSendError("Extra Upload commands too many"));
        assertEquals(16, (int) listener.sendErrorLevels.get(0));
    }

    private static boolean extraCommandRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("-EXTRA")) {
                return true;
            }
        }
        return false;
    }
}
