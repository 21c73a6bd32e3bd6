/*
 * Holds one long-lived POST download channel open and reads framed messages from its response
 * until the stream ends. Each frame is a 48 byte header followed by a JSON part and a binary part
 * of the lengths the header announces. readFrame fills a reused TransferDataReader,
 * analyzeDownloadMsg pulls the message name and ids into a DownloadData, and doForDownloadData
 * acts on them. Start acknowledgements remove entries from the shared non-confirmed start events
 * map, heartbeat acknowledgements clear upload timeouts, and other messages go to the listener.
 * The download-active flag is set on the first frame and cleared when reading ends.
 */
package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.command.upload.UploadTimeoutManager;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.facade.exception.UnPackException;
import com.baidu.aip.talker.http.ClientFactory;
import com.baidu.aip.talker.http.RequestFactory;
import com.baidu.aip.talker.http.protocol.TransferDataReader;
import com.baidu.aip.talker.statistic.Stat;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a download channel open to receive the asr results.
 *
 */
public class DownloadThreadCommand extends AbstractThreadCommand {

    private static final Logger logger = LoggerFactory.getLogger(DownloadThreadCommand.class);
    private IAfterDownloadListener listener;
    /**
     * Shared with the start event checker; acknowledged call ids are removed from it here.
     */
    private StartEventMap nonConfirmedStartEvents;

    public DownloadThreadCommand(ClientFactory clientFactory,
                                 AbstractHttpEntity entity, String downloadName,
                                 IAfterDownloadListener listener,
                                 StartEventMap nonConfirmedStartEvents) {
        super(clientFactory, entity,downloadName);
        this.listener = listener;
        this.nonConfirmedStartEvents = nonConfirmedStartEvents;
    }

    @Override
    public final void onResponse(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // With no entity there is nothing to read, and the active flag is never set.
        if (entity == null) {
            return;
        }
        InputStream instream = entity.getContent();

        // Stays true while whole frames keep arriving; a false from readFrame ends the loop.
        boolean status = true;
        // One reader is reused for all frames, which is why readFrame resets its fields first.
        TransferDataReader transferDataReader = new TransferDataReader();
        boolean isReadCallback = false;
        // keep reading frames until the stream has no complete frame left
        while (status && instream != null) {
            try {
                status = readFrame(instream, transferDataReader);

                if (status) {
                    // the channel counts as active from the first frame on
                    if(!isReadCallback){
                        GlobalSwitch.setIsDownloadThreadActive(true) ;
                        isReadCallback = true ;
                    }
                    logger.debug("read data" + status + ":" + transferDataReader.getJson());

                    // according to different kind of msg, use listener to deal with
                    DownloadData downloadData = new DownloadData(listener,nonConfirmedStartEvents);
                    // A fresh DownloadData for each frame keeps the name and ids of an earlier
                    // message from carrying over.
                    String json = transferDataReader.getJson();
                    analyzeDownloadMsg(downloadData, json);
                    doForDownloadData(downloadData, json);

                    Stat.increment("download-audio-data-times");
                }
            } catch (UnPackException e) {
                // callback error and close this channel
                ErrorCallbackHandler.receiveError(e, ILevel.ERROR);
                // Ends reading at the first frame that cannot be unpacked and leaves the failure
                // to the caller of onResponse.
                throw new IOException("Unpack error", e);
            }
        }
        // Reached when the stream ends or a frame is cut short.
        GlobalSwitch.setIsDownloadThreadActive(false) ;
        response.close();
    }

    // reads one frame: a 48 byte header, then the json and binary parts it announces
    private static boolean readFrame(InputStream instream, TransferDataReader transferDataReader)
            throws IOException, UnPackException {
        // Reader fields are cleared first, so a frame without a json or binary part never keeps
        // the previous frame's value; an empty json is passed on as a message without a name.
        transferDataReader.json = "";
        transferDataReader.binary = null;
        byte[] headerBytes = new byte[48];
        // A false from readFully means the header could not be completed, and that ends the read
        // loop.
        if (!TransferDataReader.readFully(instream, headerBytes)) {
            return false;
        }
        TransferDataReader.Header header = TransferDataReader.parseHeader(headerBytes);
        // A zero length skips that part and leaves the reset value in place.
        if (header.jsonLength > 0) {
            byte[] jsonBytes = readBytes(instream, header.jsonLength);
            if (jsonBytes == null) {
                return false;
            }
            // Decoded as UTF-8 explicitly, independent of the platform charset.
            transferDataReader.json = new String(jsonBytes, "UTF-8");
        }
        if (header.binaryLength > 0) {
            byte[] binaryBytes = readBytes(instream, header.binaryLength);
            if (binaryBytes == null) {
                return false;
            }
            transferDataReader.binary = binaryBytes;
        }
        return true;
    }

    // reads exactly length bytes, growing the buffer only as data arrives; null if the stream ends first
    private static byte[] readBytes(InputStream instream, int length) throws IOException {
        // Reads are limited to the bytes still owed, so the next frame's header is never consumed.
        // For a length of 20000 the buffer is 8192, and the reads ask for at most 8192, 8192, then
        // 3616.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = instream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                return null;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static void analyzeDownloadMsg(DownloadData downloadData, String json)
            throws IOException, UnPackException {
        JsonNode root = JsonUtil.readTree(json);
        // get returns null when the key is absent, which leaves name null.
        JsonNode nameNode = root.get("name");
        if (nameNode != null) {
            downloadData.name = nameNode.asText();
            if ("speech_start_ack".equals(downloadData.name)) {
                if (root.get("callId") != null) {
                    // A start ack without a callId leaves callId null and is then ignored.
                    downloadData.callId = root.get("callId").asText();
                }
            } else if ("speech_heartbeat_ack".equals(downloadData.name)) {
                // For heartbeat acks, the originLogId is the key later cleared from
                // UploadTimeoutManager.
                downloadData.originLogId = root.get("originLogId").asText();
            }
        }
    }

    private static void doForDownloadData(DownloadData downloadData, String json)
            throws IOException, UnPackException {
        if ("speech_start_ack".equals(downloadData.name)) {
            // the start event is acknowledged, so it no longer needs checking
            if (downloadData.callId != null) {
                // Removing the entry stops StartEventCheckCommand from resending this call id or
                // reporting it.
                downloadData.nonConfirmedStartEvents.remove(downloadData.callId);
                DownloadData.logger.debug("SPEECH_START_ACK recieve :" + downloadData.callId);
            }
        } else if ("speech_heartbeat_ack".equals(downloadData.name)) {
            if (Conf.isDebug()) {
                DownloadData.logger.debug("SPEECH Heartbeat :" + downloadData.originLogId + ":"
                        + System.currentTimeMillis());
            }
            // Clears the upload timeout entry keyed by this originLogId.
            UploadTimeoutManager.remove(downloadData.originLogId);
        } else if ("heartbeat".equals(downloadData.name)) {
            if (Conf.isDebug()) {
                DownloadData.logger.debug("SERVER Heartbeat :" + System.currentTimeMillis());
            }
        } else if (downloadData.listener != null) {
            // Reached only when a listener is set; without one, other messages are dropped. Only
            // knowledge_content and speech_end_ack go to onReceive; any other name, and a message
            // with no name, is treated as an error.
            if (!"knowledge_content".equals(downloadData.name) && !"speech_end_ack".equals(downloadData.name)) {
                downloadData.listener.onReceiveError(json);
                DownloadData.logger.error("on Recieve Error:" + json);
            } else {
                downloadData.listener.onReceive(json);
            }
        }
    }

    @Override
    public final void onError(Exception exception, int errorCode) {
        // The exception and code are passed through unchanged.
        ErrorCallbackHandler.receiveError(exception, errorCode);
    }

    // builds the download request
    @Override
    public final HttpUriRequest createRequest() throws TokenException {
        RequestFactory requestFactory = clientFactory.requestFactory;

        // The access token is added to the download URL each time a request is built; a
        // TokenException leaves the request unbuilt.
        String url = requestFactory.withAccessToken(requestFactory.downUrl);
        HttpPost httpPost = new HttpPost(url);
        // The constructor's entity is a DownloadRequestEntity when the factory makes it, and that
        // entity is repeatable, so each new request can carry the same body.
        httpPost.setEntity(entity);

        return httpPost;
    }
}
