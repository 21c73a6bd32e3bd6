/*
 * Plain holder of one packet's details, handed to IBeforeUploadListener callbacks. It carries the
 * name, call id, an SDK-generated sequence number, role, log id, and the send, pre-compress,
 * post-compress and pre-upload timestamps. It mirrors the timing fields of SendData and adds seqId
 * and logId. No setter validates its input; unset numbers read as zero and unset strings as null.
 */
package com.baidu.aip.talker.facade.upload;

public class SendInfo {
    private String name;
    private String callId;
    /**
     * 由SDK产生的 sequence , 本地有效趋势
     */
    private long seqId;
    /**
     * 见证角色
     */
    private int role;


    // 包(event) 发送时间戳, 只包udp+zip的时间
    private long sendTs;

    // 本地logid
    private String logId;


    // 包(event) 压缩前时间戳
    private long beforeCompressTs ;


    // 包(event) 压缩后时间戳
    private long afterCompressTs ;

    // 包(event) 上传前时间戳
    private long beforeUploadTs ;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Sequence number produced by the SDK; this holder enforces no ordering or uniqueness on it.
     */
    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getSendTs() {
        return sendTs;
    }

    public void setSendTs(long sendTs) {
        this.sendTs = sendTs;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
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
}
