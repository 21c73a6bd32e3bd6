package com.baidu.aip.talker.command.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.facade.Controller;
import com.baidu.aip.talker.facade.send.AudioData;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class UploadTimeoutRecoveryTest extends ServiceTestBase {

    @Test
    public void expiredPackageStartsOneExtraCommandWithinTheBound() throws Exception {
        Properties props = props("http.upload.package.sendTimeoutInMs", "300", "upload.http.heartBeatDuration", "500",
                "upload.queue.queueBlockInSeconds", "2", "http.upload.requestDurationInSeconds", "1",
                "upload.maxThreadNum", "1");
        controller = new Controller(listener, listener, props);
        Uploader uploader = field(controller, "uploader");
        // each upload command lasts one 2 s poll and writes a heartbeat; its ack clears its entry
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            assertEquals("a heartbeat timed out", 0, uploader.threadPool.activeExtra.get());
            Thread.sleep(20);
        }
        assertTrue(listener.sendErrors.isEmpty());

        // Conf sees later changes to the Properties: just after an upload command starts, let the
        // commands created from now on last, so that the extra one outlives the checks below
        String running = uploadThreadName();
        await("the next upload command", () -> !running.equals(uploadThreadName()));
        props.setProperty("http.upload.requestDurationInSeconds", "30");
        AtomicBoolean stalledStopFlag = new AtomicBoolean();
        UploadTimeoutManager.add("stalled-1", "uploadT-stalled", new AudioData(), stalledStopFlag);
        await("an extra upload command", () -> uploader.threadPool.activeExtra.get() == 1);
        assertTrue(stalledStopFlag.get());
        assertTrue(uploadThreadName().endsWith("-EXTRA"));

        // one extra thread is allowed: the next extra command waits in the queue behind the next
        // core one, the one after that fills the queue and takes the extra thread
        UploadTimeoutManager.add("stalled-2", "uploadT-stalled-2", new AudioData(), new AtomicBoolean());
        await("a queued extra command", () -> uploader.threadPool.getQueue().size() == 2);
        UploadTimeoutManager.add("stalled-3", "uploadT-stalled-3", new AudioData(), new AtomicBoolean());
        await("a second running extra command", () -> uploader.threadPool.activeExtra.get() == 2);
        assertTrue(listener.sendErrors.isEmpty());
        UploadTimeoutManager.add("stalled-4", "uploadT-stalled-4", new AudioData(), new AtomicBoolean());
        await("the extra bound error", () -> listener.hasSendError("Extra Upload commands too many"));
        assertEquals(16, (int) listener.sendErrorLevels.get(0));
    }

    private static String uploadThreadName() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("_uploadT-")) {
                return thread.getName();
            }
        }
        return "";
    }
}
