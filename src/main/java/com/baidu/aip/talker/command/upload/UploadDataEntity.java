/*
 * Streams queued SendData as the body of one long-lived chunked HTTP request. writeTo polls the
 * shared queue and writes each item as a framed package: a header, UTF-8 JSON, then optional
 * binary. It drains extra items in batches when configured and injects a "speech_heartbeat" event
 * on a timer. The loop ends when the stop flag is set, the global switch reports shutdown, or a
 * randomized maximum duration passes. Packages are registered with UploadTimeoutManager before
 * writing. A write slower than the send timeout sets the stop flag, which ends this request.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.common.Util;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.http.protocol.TransferDataWriter;
import com.baidu.aip.talker.statistic.Stat;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadDataEntity extends AbstractHttpEntity {

    private static final Logger logger = LoggerFactory.getLogger(UploadDataEntity.class);

    private BlockingQueue<SendData> queue;

    private String commandName;

    private int drainSize;

    private int queueBlockInSeconds;

    private ArrayList<SendData> drained;

    /**
     * the timestamp when this entity starts
     */
    private long startTime;

    /**
     * the maximum duration of this request
     */
    private long maxDuration;

    private long lastHeartBeat;

    /**
     * Passed into every UploadData, so a slow write inside writePackage stops this entity's own
     * loop.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);


    public UploadDataEntity(BlockingQueue<SendData> queue, String commandName) {
        setContentType(ContentType.APPLICATION_OCTET_STREAM.toString());
        // set 85% ~ 100% of duration
        int duration = Conf.getRequiredInt("http.upload.requestDurationInSeconds") * 1000;
        // For example, 600 s gives 600000 ms, then 6000 per percent, then 510000 to 600000 ms
        // depending on Util.randomValue(85, 100).
        this.maxDuration = Util.randomValue(85, 100) * (duration / 100);

        this.queue = queue;
        this.commandName = commandName;
        // 0, the default, turns batch draining off and leaves drained null. writeTo checks
        // drainSize before touching drained.
        this.drainSize = Conf.getInt("upload.queue.drainSize", 0);
        if (drainSize > 0) {
            drained = new ArrayList<>(drainSize);
        }
        this.queueBlockInSeconds = Conf.getInt("upload.queue.queueBlockInSeconds", 1);
        this.startTime = System.currentTimeMillis();
        this.lastHeartBeat = startTime;
    }

    @Override
    public boolean isRepeatable() {
        // Content is taken off the queue while writing, so the body cannot be replayed.
        return false;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }


    @Override
    public void writeTo(OutputStream output) throws IOException {
        int packageNum = 0;
        while (true) {
            boolean keepWriting;
            if (!stopped.get() && !GlobalSwitch.isShutdown()) {
                // The duration limit is checked only at the top of each pass. A pass that is
                // blocked in poll or writing can therefore run past maxDuration by up to
                // queueBlockInSeconds plus its write time.
                keepWriting = System.currentTimeMillis() - startTime < maxDuration;
            } else {
                logger.info(commandName + " will be stopped");
                keepWriting = false;
            }
            if (!keepWriting) {
                break;
            }

            SendData data = null;
            try {
                // Blocks for at most queueBlockInSeconds. This way the stop, shutdown, duration
                // and heartbeat checks still run about once per interval while the queue is empty.
                data = queue.poll(queueBlockInSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.warn("BlockingQueue InterruptedException, "
                        + " if interrupted while waiting", e);
                ErrorCallbackHandler.sendError(e);
            }
            boolean sent = false;

            if (data != null) {
                packageNum = writePackage(data, output, packageNum);
                if (drainSize > 0) {
                    drained.clear();
                    // drainTo takes up to drainSize further items without waiting. For example,
                    // with drainSize 10 and 4 more items queued, this pass writes 1 + 4 packages.
                    queue.drainTo(drained, drainSize);
                    for (SendData each : drained) {
                        packageNum = writePackage(each, output, packageNum);
                    }
                    if (Conf.isProfile()) {
                        logger.trace(drained.size() + " packages is drained, commandName:" + commandName);
                    }
                }
                sent = true;
            }

            // heart beat mechanism
            long heartBeatDuration = Conf.getInt("upload.http.heartBeatDuration", 2000);
            // The interval is read from configuration on every pass, with a default of 2000 ms.
            // Data writes do not reset lastHeartBeat. So with lastHeartBeat at 0, a heartbeat goes
            // out on the first pass after 2000 ms even under steady traffic, and lastHeartBeat
            // becomes that pass's time.
            long now = System.currentTimeMillis();
            boolean heartBeatDue = now - lastHeartBeat > heartBeatDuration;
            if (heartBeatDue) {
                lastHeartBeat = now;
            }
            if (heartBeatDue) {
                Event empty = new Event();
                empty.setName("speech_heartbeat");
                packageNum = writePackage(empty, output, packageNum);
                sent = true;
            }

            if (sent) {
                //flush immediately
                output.flush();
            }

        }

        logger.info(packageNum + " packages sent, commandId:" + commandName);
    }

    private int writePackage(SendData data, OutputStream output, int packageNum) throws IOException {

        // Callbacks beforeUpload before the write and afterUpload after it apply only to
        // non-heartbeat data; afterUpload is skipped when serialization fails.
        if (!data.isHeartBeat()) {
            ErrorCallbackHandler.beforeUpload(data);
        }

        data.setBeforeUploadTs(System.currentTimeMillis());
        UploadData uploadData = new UploadData(data, packageNum, commandName, stopped);
        long t1 = System.currentTimeMillis();
        try {
            byte[] binary = uploadData.uploadPackage.getBinary();
            uploadData.uploadPackage.setTs(System.currentTimeMillis());
            String json = JsonUtil.toJson(uploadData.uploadPackage);
            if (uploadData.uploadPackage.isEnableLocalProfile() || Conf.isDebug()) {
                int binaryLength = 0;
                if (binary != null) {
                    binaryLength = binary.length;
                }
                UploadData.logger.debug("JsonStr is:" + json + " ; binary length: " + binaryLength);
            }
            uploadData.writer = new TransferDataWriter(json, binary);
            String logId = uploadData.uploadPackage.getLogId();
            // Registration happens before any bytes are written, so a write that blocks is already
            // tracked by UploadTimeoutManager together with the stop flag.
            long t2 = System.currentTimeMillis();
            //if heart beat, ignore timeout
            if (!uploadData.sendData.isHeartBeat() || GlobalSwitch.isDownloadThreadActive()) {
                // Heartbeats are registered for timeout only when GlobalSwitch.isDownloadThreadActive() is true.
                UploadTimeoutManager.add(logId, uploadData.commandId,
                        uploadData.sendData, uploadData.stopFlag);
            }
            //if the send time is out of the timeout
            TransferDataWriter writer = uploadData.writer;
            int dataLength = 0;
            if (writer.binary != null) {
                dataLength = writer.binary.length;
            }
            byte[] jsonBytes;
            try {
                // The JSON length in the header is counted in UTF-8 bytes, not characters. If
                // UTF-8 is unavailable, the platform default encoding is used and the problem is
                // logged.
                jsonBytes = writer.json.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                jsonBytes = writer.json.getBytes();
                TransferDataWriter.LOGGER.error("UTF-8 convert error:" + writer.json, e);
            }
            // buildHeader takes the JSON byte length and the binary length. The binary is written
            // only when its length is nonzero.
            output.write(TransferDataWriter.buildHeader(jsonBytes.length, dataLength));
            output.write(jsonBytes);
            if (dataLength != 0) {
                output.write(writer.binary);
            }
            // Only the write itself is timed, starting from t2. A write longer than sendTimeoutMs
            // sets the shared stop flag, which ends writeTo after this pass. A faster
            // non-heartbeat write is removed from UploadTimeoutManager. A write of exactly
            // sendTimeoutMs takes neither branch.
            long duration = System.currentTimeMillis() - t2;
            if (duration > uploadData.sendTimeoutMs) {
                uploadData.stopFlag.set(true);
            } else if (duration < uploadData.sendTimeoutMs && !uploadData.sendData.isHeartBeat()) {
                UploadTimeoutManager.remove(logId);
            }

        } catch (JsonProcessingException e) {
            logger.error("Send data error" + data.getLogId(), e);
            ErrorCallbackHandler.sendError(e);
            // Returning packageNum unchanged means the next package reuses this number, and the
            // upload-audio-data-times counter is not bumped.
            return packageNum;
        }

        if (data.isEnableLocalProfile()) {
            long cost = System.currentTimeMillis() - t1;
            logger.trace("write to upload stream:" + data.getLogId()
                    + "duration= " + cost + " , time=" + System.currentTimeMillis());
        }

        if (!data.isHeartBeat()) {
            Stat.increment("upload-audio-data-times");
            ErrorCallbackHandler.afterUpload(data);
        }

        packageNum += 1;
        return packageNum;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }
}
