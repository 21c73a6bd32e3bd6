package com.baidu.aip.talker.command.compress;

import com.baidu.aip.asr.java.CompressException;
import com.baidu.aip.asr.java.Jni;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.SendData;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compress the audio flow in the data queue.
 */
public class CompressThreadCommand implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(CompressThreadCommand.class);

    private ArrayBlockingQueue<SendData> inputQueue;

    private ArrayBlockingQueue<SendData> outputQueue;

    private Jni compressor;

    /**
     * this is used to control the thread block time in seconds when queue has no elements for a long time
     */
    private int queueBlockInSeconds;

    /**
     * Constructor for creating a new {@link CompressThreadCommand}.
     *
     * @param inputQueue  give the producer when putting audio to compress.
     * @param outputQueue final result for client
     */
    public CompressThreadCommand(ArrayBlockingQueue<SendData> inputQueue, ArrayBlockingQueue<SendData> outputQueue) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        this.compressor = new Jni();
        this.queueBlockInSeconds = Conf.getInt("compress.queueBlockInSeconds", 2);
    }

    /**
     * the thread main
     */
    public void run() {
        logger.info("Compress thread run");

        // Runs until GlobalSwitch.isShutdown() is true; the timed poll keeps an idle loop from blocking,
        // so the check is reached at least every queueBlockInSeconds.
        while (!GlobalSwitch.isShutdown()) {
            try {
                SendData sendData = null;
                try {
                    // Null on timeout; an interrupt is reported and the loop simply goes round
                    // with null.
                    sendData = inputQueue.poll(queueBlockInSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.warn("BlockingQueue InterruptedException,  if interrupted while waiting", e);
                    ErrorCallbackHandler.sendError(e);
                }
                if (sendData != null) {
                    // Only audio is compressed; other data goes to the output queue unchanged, in
                    // its place relative to the audio.
                    if (sendData instanceof AudioData) {
                        ErrorCallbackHandler.beforeCompress(sendData);
                        AudioData audioData = (AudioData) sendData;

                        byte[] data = audioData.getBinary();

                        audioData.setBeforeCompressTs(System.currentTimeMillis());
                        try {
                            data = compressor.compressData(data);
                            audioData.setBinary(data);
                        } catch (CompressException e) {
                            ErrorCallbackHandler.sendError(e);
                            // On a compression failure the item is dropped and never reaches the
                            // output queue.
                            continue;
                        }
                        audioData.setAfterCompressTs(System.currentTimeMillis());
                        ErrorCallbackHandler.afterCompress(sendData);
                    }
                    // add, not put: a full output queue makes this throw IllegalStateException,
                    // which the RuntimeException branch reports, and the item is lost.
                    outputQueue.add(sendData);
                }
            } catch (RuntimeException e) {
                ErrorCallbackHandler.sendError(e);
            } catch (Exception e) {
                ErrorCallbackHandler.sendError(e);
            }
        }
    }
}
