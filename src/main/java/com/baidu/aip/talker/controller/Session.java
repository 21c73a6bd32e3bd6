/*
 * Handles one call. start sends a StartEvent. Each speaker's audio chunks are then optionally
 * compressed by a native compressor and sent with a sequence number kept per speaker.
 * sendEndSpeech marks the end, and destroy frees the compressors. In BOTH mode the first stream
 * belongs to the agent and the second to the customer; otherwise only the first stream exists.
 * Every message carries the same callId, agent DN and compression flag.
 */
package com.baidu.aip.talker.controller;

import com.baidu.aip.asr.java.CompressException;
import com.baidu.aip.asr.java.Jni;
import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.facade.send.StartEvent;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Session {

    private ControllerImpl          controller;
    private Config                  config;
    /**
     * Set by start, so a second start throws SendException.
     */
    private boolean                 started;
    private SpeechInfo              firstSpeechInfo;
    private SpeechInfo              secondSpeechInfo;
    /**
     * Makes destroy release the compressors at most once.
     */
    private AtomicBoolean           isDestroyed        = new AtomicBoolean(false);
    /**
     * Static, so it is shared by all sessions and numbers the default callIds within this JVM.
     */
    private static AtomicInteger    count              = new AtomicInteger(0);

    public Session(ControllerImpl controller, Config config) {
        this.controller = controller;
        this.config = config;
    }

    /**
     * 启动Session，在同一个session上只能调用一次
     * 
     * @throws SendException
     * @throws InitException 
     */
    public void start() throws SendException, InitException {

        if (started) {
            throw new SendException("session already started");
        }
        
        // The native library is needed only when compression is on. A false Jni.init aborts before
        // started is set, so start can be called again.
        if (config.isToCompress() && !Jni.init()) {
            throw new InitException("load libConverter.so failed");
        }

        started = true;

        int currentRoleId = config.getRoleId();
        // BOTH is split into agent first and customer second: roleId 2 gives first=0 and second=1,
        // while CUSTOMER alone gives first=1 and no second stream.
        firstSpeechInfo = new SpeechInfo(currentRoleId == Config.RoleId.BOTH.value ? Config.RoleId.AGENT.value
                : currentRoleId, config.isToCompress());
        if (currentRoleId == Config.RoleId.BOTH.value) {
            secondSpeechInfo = new SpeechInfo(Config.RoleId.CUSTOMER.value, config.isToCompress());
        }

        // 初始化Session，发送开始事件
        StartEvent start = new StartEvent();
        setCommonParams(start);
        // The start event keeps the configured role, 2 for BOTH, unlike the per-stream roles used
        // in the audio data.
        start.setRoleId(config.getRoleId());
        Map<String, Object> params;
        // Optional params are serialized to JSON; a null map leaves them unset.
        if ((params = config.getParams()) != null) {
            try {
                start.setParams(JsonUtil.toJson(params));
            } catch (JsonProcessingException e) {
                throw new SendException("format params json error ", e);
            }
        }

        controller.send(start);
    }

    /**
     * Session默认会生成callId，如果需要自定义callId，请使用{@link Config#setCallId(String)}进行设置
     * 
     */
    public static Config createConfig(Config.RoleId roleId, boolean isCompress) {
        Config config = new Config();
        config.setRoleId(roleId);
        config.setCompress(isCompress);
        return config;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * 得到session对应的callId
     */
    public String getCallId() {
        return getConfig().getCallId();
    }

    /**
     * 发送第一说话人语音数据
     * 
     * @throws SendException
     */
    public void sendFirstRoleSpeech(byte[] data) throws SendException {
        // Null before start, and after destroy on a compressing session.
        if (firstSpeechInfo == null) {
            throw new SendException("Session has been destroyed");
        }

        sendSpeech(data, firstSpeechInfo);
    }

    /**
     * 非双方说话模式，请勿调用此方法，发送第二说话人语音数据
     * 
     * @throws SendException
     * @throws InitException 
     */
    public void sendSecondRoleSpeech(byte[] data) throws SendException, InitException {
        // Also null whenever the role is not BOTH.
        if (secondSpeechInfo == null) {
            throw new SendException("roleId is not BOTH or Session has been destroyed");
        }

        sendSpeech(data, secondSpeechInfo);
    }

    /**
     * 说话结束事件
     */
    public void sendEndSpeech() throws SendException {

        Event event = new Event();
        event.setName("speech_end");
        setCommonParams(event);

        controller.send(event);
    }

    /**
     * 销毁Session相关资源
     */
    public void destroy() {
        // Without compression there are no native handles, so destroy does nothing and speech can
        // still be sent. getAndSet makes any later call a no-op.
        if (!config.isToCompress() || isDestroyed.getAndSet(true)) {
            return;
        }

        if (firstSpeechInfo != null) {
            firstSpeechInfo.release();
            firstSpeechInfo = null;
        }
        if (secondSpeechInfo != null) {
            secondSpeechInfo.release();
            secondSpeechInfo = null;
        }
    }

    /**
     * 按需压缩并发送一段语音数据
     * 
     * @throws SendException
     */
    private void sendSpeech(byte[] data, SpeechInfo s) throws SendException {
        // 1. AudioData, seqId and roleId
        AudioData d = new AudioData();
        setCommonParams(d);
        // Pre-increment, so each stream's first chunk gets seqId 1, then 2, and so on; the two
        // speakers count separately.
        d.setSeqId(++s.seq);
        d.setRoleId(s.roleId);

        // 2. 进行压缩
        if (config.isToCompress()) {
            // Uses this stream's own native compressor, so the two speakers' compression state
            // never mixes.
            data = s.compress(data);
        }
        d.setBinary(data);

        // 3. 发送数据
        controller.send(d);
    }

    private void setCommonParams(SendData d) {
        d.setCallId(config.getCallId());
        d.setAgentDnId(config.getAgentDn());
        d.setCompress(config.isToCompress());
    }

    /**
     * 一个session的所有属性配置
     * 
     */
    @SuppressWarnings("unused")
    public static class Config {

        private RoleId              roleId;
        private boolean             isToCompress;
        private String              callId;
        private int                 agentDn;
        private Map<String, Object> params;

        private Config() {}

        /**
         * callId 默认会拼装为 machineName-ASR-pid-seqId-clientTS
         */
        public String getCallId() {
            // Built lazily and cached, for example host-ASR-1234-7-<millis>. The shared counter
            // keeps ids from one JVM distinct even within the same millisecond.
            if (callId == null) {
                callId = Conf.getString("app.machineName") + "-ASR-" + Conf.getPid() + "-" + count.incrementAndGet()
                        + "-" + System.currentTimeMillis();
            }

            return callId;
        }

        public void setRoleId(RoleId roleId) {
            this.roleId = roleId;
        }
        
        /**
         * Private, so only Session reads the numeric role; an unset roleId throws
         * NullPointerException here.
         */
        private int getRoleId() {
            return roleId.value;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public int getAgentDn() {
            return agentDn;
        }

        public void setAgentDn(int agentDn) {
            this.agentDn = agentDn;
        }

        public void setParams(Map<String, Object> params) {
            this.params = params;
        }

        public void setCallId(String callId) throws InitException {
            // Allows 16 to 128 letters, digits, underscores, dots or hyphens; a null callId makes
            // Pattern.matches throw NullPointerException.
            String regex = "^[0-9a-zA-Z_\\.-]{16,128}$";
            if(!Pattern.matches(regex, callId)) {
                throw new InitException("callId is not correct. pattern is :" + regex);
            }
            this.callId = callId;
        }

        public boolean isToCompress() {
            return isToCompress;
        }

        public void setCompress(boolean isToCompress) {
            this.isToCompress = isToCompress;
        }

        public static enum RoleId {

            AGENT(0), CUSTOMER(1), BOTH(2);

            private RoleId(int v) {
                value = v;
            }

            /**
             * Numeric code that is passed to setRoleId on events.
             */
            int value;
        };
    }

    /**
     * Holds one speaker's state: the sequence counter, the role and the native compressor handle,
     * which is 0 when there is none.
     */
    static final class SpeechInfo {

        int  seq = 0;
        int  roleId;
        private long compressor = 0;

        public SpeechInfo(int roleId, boolean isCompress) throws SendException {
            this.roleId = roleId;
            if (isCompress) {
                this.compressor = Jni.create();
                // A non-positive handle from Jni.create is treated as a failure to create the
                // compressor.
                if (compressor <= 0) {
                    throw new SendException("jni compressor is " + compressor);
                }
            }
        }

        public final byte[] compress(byte[] data) throws SendException {
            try {
                return Jni.compressData(compressor, data);
            } catch (CompressException e) {
                throw new SendException("compress error", e);
            }
        }

        public final void release() {
            // Zeroing the handle makes release idempotent, so destroy followed by finalize frees
            // the handle only once.
            if (this.compressor != 0) {
                Jni.destroy(compressor);
                this.compressor = 0;
            }
        }

        /**
         * Frees the native handle during finalization if destroy never did.
         */
        protected final void finalize() {
            this.release();
        }

    }
}
