/*
 * Packet and message names shared by the send side. SendData implements this interface, so it and
 * its subclasses compare packet names against these constants directly, for example when checking
 * for a heartbeat.
 */
package com.baidu.aip.talker.facade.common;

/**
 * 名称常量
 */
public interface INameConstant {

    // 开始会话包
    static final String SPEECH_START = "speech_start";

    // 结束会话包
    static final String SPEECH_END = "speech_end";

    // 中间包
    static final String SPEECH_DOING = "speech_doing";

    // 开始包的回应
    static final String SPEECH_START_ACK = "speech_start_ack";

    /**
     * Heartbeat packet name: Event leaves local profiling off only for this name, and
     * SendData.isHeartBeat() tests for it.
     */
    static final String SPEECH_HEARTBEAT = "speech_heartbeat";

    static final String SPEECH_HEARTBEAT_ACK = "speech_heartbeat_ack";

    // 心跳类型
    static final String HEARTBEAT = "heartbeat";
    // 知识类型
    static final String KNOWLEDGE_CONTENT = "knowledge_content";

    static final String SPEECH_END_ACK = "speech_end_ack";

    // sdk 停止
    static final String SPEECH_SDK_STOP = "speech_sdk_stop";

}
