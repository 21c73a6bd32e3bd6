/*
 * End-to-end tests of the Controller against SpeechServiceStub. Sessions and raw events go up, and
 * the tests check what the service sends back through the listener: a knowledge_content per audio
 * packet, with running packets and bytes for its call and role, and a speech_end_ack with totals
 * per call. Other tests cover refused input, the rule of one live controller, thread shutdown on
 * stop, stopping with no download threads, the stats map, and loading the conf from the file named
 * by the aip.talker.conf.filename system property.
 */
package com.baidu.aip.talker.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.command.background.Scheduler;
import com.baidu.aip.talker.command.upload.Uploader;
import com.baidu.aip.talker.controller.Session;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.StartEvent;
import com.baidu.aip.talker.facade.upload.SendInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ControllerTest extends ServiceTestBase {

    private static final String CALL = "test-call-0000000001";

    @Test
    public void sessionOfBothRolesIsAnsweredForEachRoleAndEnded() throws Exception {
        start();
        // false leaves compression off, so the service sees the raw byte counts.
        Session.Config config = Session.createConfig(Session.Config.RoleId.BOTH, false);
        config.setParams(Collections.<String, Object>singletonMap("scene", "test"));
        Session session = controller.startSession(config);
        session.sendFirstRoleSpeech(new byte[320]);
        session.sendSecondRoleSpeech(new byte[640]);
        session.sendEndSpeech();

        await("speech_end_ack", () -> listener.has("speech_end_ack"));
        String callId = "\"callId\":\"" + session.getCallId() + "\"";
        assertTrue(listener.has("knowledge_content", callId, "\"roleId\":0", "\"bytes\":320"));
        assertTrue(listener.has("knowledge_content", callId, "\"roleId\":1", "\"bytes\":640"));
        // The end ack adds up both roles: 2 packets and 320 + 640 = 960 bytes.
        assertTrue(listener.has("speech_end_ack", callId, "\"packets\":2", "\"bytes\":960"));
        Scheduler scheduler = field(controller, "scheduler");
        // The start was acknowledged, so the start-event check has nothing left to resend.
        assertTrue(scheduler.startEventCheckCommandFactory.startEventMap.isEmpty());
    }

    @Test
    public void sentEventsAndAudioReachTheServiceAndFireUploadCallbacks() throws Exception {
        start();
        StartEvent startEvent = new StartEvent();
        startEvent.setCallId(CALL);
        controller.send(startEvent);
        AudioData audio = new AudioData();
        audio.setCallId(CALL);
        audio.setRoleId(1);
        audio.setSeqId(7);
        audio.setBinary(new byte[100]);
        controller.send(audio);
        controller.send(endEvent());

        await("speech_end_ack", () -> listener.has("speech_end_ack", CALL));
        assertTrue(listener.has("knowledge_content", "\"roleId\":1", "\"seqId\":7", "\"bytes\":100"));
        // Upload callbacks can fire after the ack arrives, so the test waits for all three: start,
        // audio and end. It takes index 1 as the audio.
        await("three upload callbacks", () -> listener.afterUpload.size() == 3);
        assertEquals(3, listener.beforeUpload.size());
        SendInfo audioInfo = listener.afterUpload.get(1);
        assertEquals("speech_doing", audioInfo.getName());
        assertEquals(7, audioInfo.getSeqId());

        try {
            // Audio without binary is refused at once, inside send.
            controller.send(new AudioData());
            fail("audio without binary must be refused");
        } catch (SendException expected) {
        }
        Session agentOnly = controller.startSession(Session.createConfig(Session.Config.RoleId.AGENT, false));
        try {
            agentOnly.sendSecondRoleSpeech(new byte[10]);
            fail("a one-role session has no second role");
        } catch (SendException expected) {
        }
        try {
            // setCallId checks the id against a pattern and throws InitException; "too short"
            // doesn't match it.
            Session.createConfig(Session.Config.RoleId.AGENT, false).setCallId("too short");
            fail("callId must match the pattern");
        } catch (InitException expected) {
        }
    }

    @Test
    public void onlyOneControllerLivesAndStopEndsItsThreads() throws Exception {
        try {
            // The token endpoint rejects a wrong secret with 401, so construction fails.
            new Controller(listener, listener, props("app.appSecret", "wrong"));
            fail("a wrong secret must not start");
        } catch (InitException expected) {
        }
        // Threads alive before start are recorded so the later check looks only at threads made
        // after it. The service's own threads, named speech-stub, are skipped.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start();
        try {
            new Controller(listener, listener, props());
            fail("a second live controller must be refused");
        } catch (InitException expected) {
        }
        controller.stop();
        controller = null;
        await("SDK threads to end", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.isAlive() && !thread.getName().startsWith("speech-stub")) {
                    return false;
                }
            }
            return true;
        });
        // After stop a new controller can start; @After stops this one.
        start();
    }

    @Test
    public void stopWithoutDownloadThreadsShutsTheOtherPoolsDown() throws Exception {
        // with no download thread the upload start waits for one, until the interrupt cancels it
        Thread.currentThread().interrupt();
        start("download.threadNum", "0");
        // Asserts that the flag is still set after start, and clears it so the test thread is not
        // left interrupted.
        assertTrue(Thread.interrupted());
        assertEquals(0L, (long) controller.getAllStats().get("active-download-thread"));
        Scheduler scheduler = field(controller, "scheduler");
        Uploader uploader = field(controller, "uploader");
        controller.stop();
        controller = null;
        // isTerminated is checked with no wait, so these pools must already be terminated when
        // stop returns.
        assertTrue(scheduler.scheduledExecutor.isTerminated());
        assertTrue(uploader.threadPool.isTerminated());
    }

    @Test
    public void statsCountWhatWasSentUploadedAndDownloaded() throws Exception {
        start();
        Session session = controller.startSession(Session.createConfig(Session.Config.RoleId.CUSTOMER, false));
        session.sendFirstRoleSpeech(new byte[10]);
        session.sendFirstRoleSpeech(new byte[10]);
        session.sendEndSpeech();
        await("speech_end_ack", () -> listener.has("speech_end_ack"));

        Map<String, Long> stats = controller.getAllStats();
        // 4 counts every package the session sent, not only its two audio chunks.
        assertEquals(4L, (long) stats.get("send-audio-data-times"));
        assertEquals(4L, (long) stats.get("upload-audio-data-times"));
        // a heartbeat, the start ack, two knowledge contents and the end ack at least
        assertTrue(stats.get("download-audio-data-times") >= 5);
        assertEquals(0L, (long) stats.get("upload-queue-size"));
        // props sets no download.threadNum, and one download thread is active.
        assertEquals(1L, (long) stats.get("active-download-thread"));
        assertEquals(4L, controller.getStatByKey("upload-audio-data-times"));
    }

    @Test
    public void startsFromTheConfFileNamedBySystemProperty() throws Exception {
        try {
            // A path with no file behind it must make construction fail with InitException.
            System.setProperty("aip.talker.conf.filename", "target/no-such-sdk.properties");
            try {
                new Controller(listener, listener);
                fail("a missing conf file must not start");
            } catch (InitException expected) {
            }
            try (OutputStream out = new FileOutputStream("target/test-sdk.properties")) {
                // props() writes the base settings, including the service's current port, so the
                // controller built from the file reaches the same service.
                props().store(out, null);
            }
            System.setProperty("aip.talker.conf.filename", "target/test-sdk.properties");
            controller = new Controller(listener, listener);
            // An end event on its own still gets a speech_end_ack. With no audio for CALL, the
            // service reports 0 packets and 0 bytes.
            controller.send(endEvent());
            await("speech_end_ack", () -> listener.has("speech_end_ack", CALL));
        } finally {
            // Cleared in finally, so later tests don't pick up this file.
            System.clearProperty("aip.talker.conf.filename");
        }
    }

    private static Event endEvent() {
        // A bare Event named speech_end, which the service answers with speech_end_ack for CALL.
        Event end = new Event();
        end.setName("speech_end");
        end.setCallId(CALL);
        return end;
    }
}
