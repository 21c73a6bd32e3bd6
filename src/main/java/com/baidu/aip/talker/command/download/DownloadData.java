package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.facade.common.INameConstant;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One message from the download channel; callId is set only for start acks and originLogId only
 * for heartbeat acks, otherwise they stay null.
 */
public class DownloadData  implements INameConstant {

    static final Logger logger = LoggerFactory.getLogger(DownloadData.class);

    //the message type
    String name;

    //recall callId,used to get right event - ack mapping
    String callId;

    //recall logId
    String originLogId;

    //when data is available, this listener will be used to callback the asr response
    IAfterDownloadListener listener;

    // the no"ack" event  will be here
    StartEventMap nonConfirmedStartEvents;

    /**
     * The parsed fields stay null until the reader sets them.
     */
    public  DownloadData(IAfterDownloadListener listener,
                          StartEventMap nonConfirmedStartEvents){
        this.listener = listener;
        this.nonConfirmedStartEvents = nonConfirmedStartEvents;
    }


    public String getName() {
        return this.name;
    }


    public String getCallId() {
        return this.callId;
    }


    public String getOriginLogId() {
        return this.originLogId;
    }


    public IAfterDownloadListener getListener() {
        return this.listener;
    }


    public StartEventMap getNonConfirmedStartEvents() {
        return this.nonConfirmedStartEvents;
    }

}
