/*
 * Base of every outgoing packet. It holds routing fields (role, agent number, call id, name), a
 * profiling flag, a compress flag and per-stage timestamps that the sending pipeline fills in.
 * Subclasses supply getLogId(), which can build on getCommonLogId() to tag log lines with the call
 * id or the SDK id plus the role.
 */
package com.baidu.aip.talker.facade.send;

import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.common.INameConstant;

/**
 * 接受的数据
 */
public abstract class SendData implements INameConstant {

    private int roleId;                                         // 见证角色

    private int agentDnId;                                      // 代理工号

    /**
     * Starts as the empty string, so getCommonLogId() falls back to the SDK id until a call id is
     * set.
     */
    private String callId = "";                                 // 关联id

    private String name;                                        // 名称

    /**
     * When true, getCommonLogId() appends "-P" to the log tag; Event switches this on for every
     * non-heartbeat name.
     */
    private boolean enableLocalProfile = false;                 // 是否可用发送埋点

    private long sendTs;                                    // 包(event) 发送时间戳, 只包udp+zip的时间

    private long beforeCompressTs ;                         // 包(event) 压缩前时间戳

    private long afterCompressTs ;                          // 包(event) 压缩后时间戳

    private long beforeUploadTs ;                           // 包(event) 上传前时间戳

    /**
     * Compression flag for the packet; this class only stores it and never reads it itself.
     */
    private boolean compress;

    public abstract String getLogId();


    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getAgentDnId() {
        return agentDnId;
    }

    public void setAgentDnId(int agentDnId) {
        this.agentDnId = agentDnId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnableLocalProfile() {
        return enableLocalProfile;
    }

    public void setEnableLocalProfile(boolean enableLocalProfile) {
        this.enableLocalProfile = enableLocalProfile;
    }

    public long getSendTs() {
        return sendTs;
    }

    public void setSendTs(long sendTs) {
        this.sendTs = sendTs;
    }

    public long getBeforeCompressTs() {
        return beforeCompressTs;
    }

    public void setBeforeCompressTs(long beforeCompressTs) {
        this.beforeCompressTs = beforeCompressTs;
    }

    public long getAfterCompressTs() {
        return afterCompressTs;
    }

    public void setAfterCompressTs(long afterCompressTs) {
        this.afterCompressTs = afterCompressTs;
    }

    public long getBeforeUploadTs() {
        return beforeUploadTs;
    }

    public void setBeforeUploadTs(long beforeUploadTs) {
        this.beforeUploadTs = beforeUploadTs;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }


    /**
     * Uses callId when it is non-null and non-empty, otherwise Conf.getSdkId(). For example,
     * callId "c1", roleId 2 and profiling on gives "[c1--2-P]"; an empty callId with profiling off
     * gives the SDK id in place of c1 and no "-P".
     */
    protected String getCommonLogId() {
        String customAppId  = callId;
        if (customAppId == null || customAppId.equals("")) {
            customAppId = Conf.getSdkId();
        }
        return "[" + customAppId + "--" + roleId + (enableLocalProfile ? "-P" : "") + "]";
    }

    /**
     * 是否心跳
     * @return
     */
    public boolean isHeartBeat() {
        // The constant is the receiver, so a null name returns false instead of throwing.
        return SPEECH_HEARTBEAT.equals(name);
    }
}
