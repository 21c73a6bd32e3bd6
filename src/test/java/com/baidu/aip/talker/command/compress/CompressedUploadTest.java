/*
 * Checks two ways audio gets compressed before upload. With app.upload.internal.compressEnable the
 * SDK compresses by itself and fires each compress callback once. A session created with
 * compression on sends both roles already compressed, so no compress callback fires, and once
 * destroyed the session refuses to send.
 */
package com.baidu.aip.talker.command.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.aip.talker.ServiceTestBase;
import com.baidu.aip.talker.controller.Session;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.StartEvent;

import org.junit.Test;

public class CompressedUploadTest extends ServiceTestBase {

    @Test
    public void internalCompressionSendsAnEighthOfTheAudio() throws Exception {
        start("app.upload.internal.compressEnable", "true");
        StartEvent startEvent = new StartEvent();
        startEvent.setCallId("test-call-compressed-01");
        controller.send(startEvent);
        AudioData audio = new AudioData();
        audio.setCallId("test-call-compressed-01");
        audio.setBinary(new byte[2560]);
        controller.send(audio);

        // The service echoes the byte count it received, so 320 shows that the 2560-byte chunk
        // went up at an eighth of its size.
        await("knowledge_content", () -> listener.has("knowledge_content", "\"bytes\":320"));
        assertEquals(1, listener.beforeCompress.size());
        assertEquals(1, listener.afterCompress.size());
        assertEquals("speech_doing", listener.afterCompress.get(0).getName());
    }

    @Test
    public void compressedSessionSendsBothRolesCompressedUntilDestroyed() throws Exception {
        start();
        Session session = controller.startSession(Session.createConfig(Session.Config.RoleId.BOTH, true));
        session.sendFirstRoleSpeech(new byte[2560]);
        session.sendSecondRoleSpeech(new byte[170]);
        session.sendEndSpeech();
        await("speech_end_ack", () -> listener.has("speech_end_ack"));
        assertTrue(listener.has("knowledge_content", "\"roleId\":0", "\"bytes\":320"));
        // The 170-byte chunk arrives as 40 bytes, the same result JniTest checks on the native
        // compressor.
        assertTrue(listener.has("knowledge_content", "\"roleId\":1", "\"bytes\":40"));
        // Compression happened inside the session, so the SDK's own compress step never ran.
        assertTrue(listener.beforeCompress.isEmpty());

        session.destroy();
        try {
            session.sendFirstRoleSpeech(new byte[160]);
            fail("a destroyed session must not send");
        } catch (SendException expected) {
        }
    }
}
