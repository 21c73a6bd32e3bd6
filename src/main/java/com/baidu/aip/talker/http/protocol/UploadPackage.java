/*
 * Builds the outgoing packet for the speech service from a SendData event. The constructor copies
 * the common event fields and adds the SDK id from configuration. It takes audio bytes and frame
 * order only from AudioData, and sample rate and params only from StartEvent. Jackson serializes
 * the result to JSON but leaves out binary and the other ignored properties, so the audio bytes
 * stay out of the JSON body. Lombok supplies the accessors, equality and toString.
 */
package com.baidu.aip.talker.http.protocol;

import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.facade.send.StartEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 *
 * 语音评测服务-发送数据包格式
 **/
@JsonIgnoreProperties({"enableLocalProfile", "binary", "role", "agentDnId"})
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UploadPackage extends SendData {

    /**
     * 业务线标识
     */
    private String sdkId;
    /**
     * 连接标识
     */
    private String connectionId;
    /**
     * 发送时间
     */
    private long ts;
    /**
     * 音频数据{binary}
     */
    private byte[] binary;
    /**
     * 音频数据帧顺序
     */
    private long seqId;
    /**
     * 角色
     */
    private int roleId;
    /**
     * 日志标识
     */
    @JsonProperty("logid")
    private String logId;
    /**
     * *坐席标识
     */
    private String agentDn;

    /**
     * 采样率，来自启动事件
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private int rate = 0;

    /**
     * 业务参数，来自启动事件
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String params;

    /**
     * 是否压缩 0-不压缩 1-压缩
     */
    private int compress;

    // The seqId parameter is used only in logId. The seqId field comes from AudioData, so for
    // other events it stays 0.
    public UploadPackage(SendData sendData, int seqId, String connectionId) {
        this.sdkId = Conf.getSdkId();
        String callId = sendData.getCallId();
        // A null call id is not copied over.
        if (callId != null) {
            this.setCallId(sendData.getCallId());
        }
        this.setName(sendData.getName());
        this.setSendTs(sendData.getSendTs());
        this.setBeforeCompressTs(sendData.getBeforeCompressTs());
        this.setAfterCompressTs(sendData.getAfterCompressTs());
        this.setBeforeUploadTs(sendData.getBeforeUploadTs());
        this.setEnableLocalProfile(sendData.isEnableLocalProfile());
        // Concatenating with an empty string gives agentDnId as text; agentDn goes into the JSON,
        // while agentDnId is ignored.
        this.agentDn = sendData.getAgentDnId() + "";
        this.roleId = sendData.getRoleId();

        if (sendData instanceof AudioData) {
            AudioData audioData = (AudioData) sendData;
            this.binary = audioData.getBinary();
            this.seqId = audioData.getSeqId();
        }

        this.compress = sendData.isCompress() ? 1 : 0;

        // For events other than StartEvent, rate stays 0 and params stays null, and NON_NULL then
        // drops params from the JSON.
        if (sendData instanceof StartEvent) {
            StartEvent startEvent = (StartEvent)sendData;
            this.rate = startEvent.getRate();
            this.params = startEvent.getParams();
        }
        // For example, connectionId c1, an original logId 7 and seqId 2 give c1-7-2.
        this.connectionId = connectionId;
        // logId 由连接标识、原 logId 和序号拼接
        this.logId = connectionId + "-" + sendData.getLogId() + "-" + seqId;
    }

}
