/*
 * Routes errors and packet lifecycle points to two listeners held in static fields: send-side
 * errors and the compress and upload hooks go to the IBeforeUploadListener, receive-side errors to
 * the IAfterDownloadListener. Each error is logged with the current thread name before it is
 * passed on with a level code. setListeners must be called before any other method, because both
 * fields start null and are dereferenced without a check. Data given to the hooks is first copied
 * into a fresh SendInfo.
 */
package com.baidu.aip.talker.common;

import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.facade.exception.LevelException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.facade.upload.IBeforeUploadListener;
import com.baidu.aip.talker.facade.upload.SendInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常回调处理.
 * 
 */
public class ErrorCallbackHandler implements
        ILevel {
    private static final Logger LOG = LoggerFactory
            .getLogger(ErrorCallbackHandler.class);

    private static IBeforeUploadListener beforeUploadListener = null;
    private static IAfterDownloadListener afterDownloadListener = null;

    public static void setListeners(
            IBeforeUploadListener beforeUploadListener,
            IAfterDownloadListener afterDownloadListener) {
        ErrorCallbackHandler.beforeUploadListener = beforeUploadListener;
        ErrorCallbackHandler.afterDownloadListener = afterDownloadListener;
    }

    /**
     * Overloads are chosen by static type: a LevelException held in an Exception variable goes to
     * sendError(Exception) and is reported as WARNING, not ERROR.
     */
    public static void sendError(LevelException e) {
        sendError(e, ILevel.ERROR);
    }

    public static void sendError(Exception e) {
        sendError(e, ILevel.WARNING);
    }

    public static void sendError(Exception e, int errorCode) {
        LOG.error("thread:" + Thread.currentThread().getName(), e);
        // With no listener set, this throws NullPointerException after the error has already been
        // logged.
        beforeUploadListener.onSendLocalException(e, errorCode);
    }

    public static void sendError(String e) {
        // A plain message is wrapped so listeners always receive an exception.
        LevelException exception = new LevelException(e);
        sendError(exception, ILevel.ERROR);
    }

    public static void receiveError(Exception e, int errorCode) {
        LOG.error("thread:" + Thread.currentThread().getName(), e);
        afterDownloadListener.onRecieveLocalException(e, errorCode);
    }

    public static void receiveError(
            LevelException e) {
        receiveError(e, ILevel.ERROR);
    }


    public static void beforeCompress(SendData data) {
        beforeUploadListener.onBeforeCompress(toSendInfo(data));
    }

    public static void afterCompress(SendData data) {
        beforeUploadListener.onAfterCompress(toSendInfo(data));
    }

    public static void beforeUpload(SendData data) {
        beforeUploadListener.onBeforeUpload(toSendInfo(data));
    }

    public static void afterUpload(SendData data) {
        beforeUploadListener.onAfterUpload(toSendInfo(data));
    }

    /**
     * Copies the timing fields into a new object; seqId is filled only for AudioData and stays
     * unset for events and other data.
     */
    private static SendInfo toSendInfo(SendData data) {
        SendInfo info = new SendInfo();
        info.setName(data.getName());
        info.setCallId(data.getCallId());
        info.setRole(data.getRoleId());
        info.setLogId(data.getLogId());
        info.setSendTs(data.getSendTs());
        info.setAfterCompressTs(data.getAfterCompressTs());
        info.setBeforeCompressTs(data.getBeforeCompressTs());
        info.setBeforeUploadTs(data.getBeforeUploadTs());

        if (data instanceof AudioData) {
            AudioData audioData = (AudioData) data;
            info.setSeqId(audioData.getSeqId());
        }
        return info;
    }

}
