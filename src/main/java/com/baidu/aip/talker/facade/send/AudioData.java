/*
 * Holds one chunk of call audio with its sequence number, and names itself SPEECH_DOING when
 * constructed.
 */
package com.baidu.aip.talker.facade.send;

/**
 * 语音数据(中间包)
 *
 */
public class AudioData extends SendData {

    private byte[] binary;

    private long seqId;

    public AudioData() {
        setName(SPEECH_DOING);
    }

    @Override
    public String getLogId() {
        // For seqId 7 this gives "Audio:7" followed by the shared part from getCommonLogId().
        return "Audio:" + seqId + getCommonLogId();
    }

    public byte[] getBinary() {
        return binary;
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }
}
