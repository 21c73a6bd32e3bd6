/*
 * Takes data and events from callers into a bounded input queue and runs a pool of upload threads,
 * plus optional compression threads, that drain it. With compression enabled,
 * CompressThreadCommand workers move items from inputQueue to a separate sendQueue; otherwise both
 * fields refer to one queue and upload commands read caller input directly. The constructor reads
 * configuration, loads the native converter when needed, initializes UploadTimeoutManager and
 * builds the pool; start must follow, and it waits for the download side before launching the
 * workers and the timeout-check thread, which calls back into executeExtraCommand.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.asr.java.Jni;
import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.command.background.StartEventCheck;
import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.command.compress.CompressThreadCommand;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.exception.LevelException;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.statistic.Stat;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取数据并发送
 */
public class Uploader {
    private static final Logger LOG = LoggerFactory.getLogger(Uploader.class);
    private ArrayBlockingQueue<SendData> inputQueue;
    private ArrayBlockingQueue<SendData> sendQueue;
    public UploadCommandThreadPoolExecutor threadPool;
    public ExecutorService compressExecutor;
    private int uploadThreadNum;
    private int compressThreadNum = 0;
    private UploadThreadCommandFactory commandFactory;
    private StartEventMap nonConfirmedStartEvents;

    public Uploader(GlobalComponents globalComponents) throws InitException {
        // One capacity serves both queues when compression is on.
        int queueSize = Conf.getRequiredInt("send.blockingQueue.size");
        uploadThreadNum = Conf.getRequiredInt("upload.threadNum");
        inputQueue = new ArrayBlockingQueue<SendData>(queueSize);
        if (Conf.getBoolean("app.upload.internal.compressEnable", false)) {
            // A failed native load aborts construction before any queue consumer or pool exists.
            if (!Jni.init()) {
                throw new InitException("jni libConverter.so load failed");
            }
            compressThreadNum = Conf.getRequiredInt("compress.threadNum");
            compressExecutor = Executors.newFixedThreadPool(compressThreadNum);
            sendQueue = new ArrayBlockingQueue<SendData>(queueSize);
        } else {
            // Same object, so send feeds the upload commands directly and the two size getters
            // report the same value.
            sendQueue = inputQueue;
        }
        // Must precede any send, since upload commands register packets in the map created here.
        UploadTimeoutManager.init(this);
        commandFactory = new UploadThreadCommandFactory(globalComponents,
                sendQueue);

        this.nonConfirmedStartEvents = globalComponents
                .getNonConfirmedStartEvents();
        int maxNum = Conf.getRequiredInt("upload.maxThreadNum");
        threadPool = new UploadCommandThreadPoolExecutor(commandFactory,
                uploadThreadNum, maxNum);
    }

    public final void start() {
        LOG.info("waiting  download first package success");
        // Blocks with no time limit, polling every 100 ms. An interrupt cancels the start: the
        // flag is kept and no thread is started.
        while (!GlobalSwitch.isDownloadThreadActive()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        LOG.info("download first package success");
        for (int i = 0; i < uploadThreadNum; ++i) {
            AbstractThreadCommand uploadCommand = threadPool
                    .nextCommand();
            threadPool.execute(uploadCommand);
        }
        // compressThreadNum stays 0 without compression, so this loop runs no times and the null
        // compressExecutor is never used.
        for (int i = 0; i < compressThreadNum; ++i) {
            CompressThreadCommand compressCommand = new CompressThreadCommand(
                    inputQueue, sendQueue);
            compressExecutor.execute(compressCommand);
        }
        // 执行检测额外命令的线程,用来启动 处理超时upload请求的Upload命令
        Thread commandCheckThread = new Thread(new UploadTimeoutCheckCommand(
                this));
        commandCheckThread.setName("Check Command Thread");
        commandCheckThread.start();
    }

    /**
     * 执行额外的命令,比如处理超时upload命令
     *
     * @throws LevelException
     */
    public final boolean executeExtraCommand() throws LevelException {
        // Greater-than test: with extraSize 5 and 5 active, one more command is still started.
        int num = this.threadPool.activeExtra.get();
        // Above the pool's extraSize bound, no command is started and a level-16 LevelException is
        // thrown.
        if (num > threadPool.extraSize) {
            throw new LevelException(
                    "Extra Upload commands too many, num= " + num,
                    ILevel.ERROR);
        }
        // A null command means nothing is run and false is returned; UploadTimeoutCheckCommand
        // ignores the result and keeps the name recorded.
        UploadThreadCommand command = this.threadPool.commandFactory.createUploadThreadCommand(true);
        if (null != command) {
            this.threadPool.execute(command);
            return true;
        }
        return false;
    }

    public final void send(SendData data) throws SendException {
        // Only a null binary is rejected; the message always reports length 0.
        if (data instanceof AudioData) {
            AudioData audioData = (AudioData) data;
            if (audioData.getBinary() == null) {
                throw new SendException("audio data length is not correct,"
                        + " length:" + 0);
            }
        }
        // ArrayBlockingQueue.add does not block: when full it throws IllegalStateException, not
        // SendException.
        inputQueue.add(data);
        if (Conf.isDebug() && Conf.isProfile()) {
            LOG.debug("data added to sendQueue:" + data.getLogId());
        }
        // Counted for every item, events included, since send(Event) ends here.
        Stat.increment("send-audio-data-times");
    }

    /**
     * 客户端发送事件, speech_start事件会记录到未确认的开始事件表中
     *
     * @param event
     * @throws SendException
     */
    public final void send(Event event) throws SendException {
        // A null event name throws NullPointerException here.
        if (event.getName().equals("speech_start")) {
            String callId = event.getCallId();
            // Only the first speech_start per call id is stored, keeping its original timestamp;
            // later ones are still queued but not re-recorded.
            if (!nonConfirmedStartEvents.containsKey(callId)) {
                StartEventCheck startEventCheck = new StartEventCheck(event,
                        System.currentTimeMillis());
                nonConfirmedStartEvents.put(callId, startEventCheck);
                if (Conf.isDebug()) {
                    LOG.debug("startEnv event add to map:" + event.getLogId());
                }
            } else {
                if (Conf.isDebug()) {
                    LOG.debug("startEnv event skipped to add to map:"
                            + event.getLogId());
                }
            }
        }
        this.send((SendData) event);
    }

    public long getStatThreadsNum() {
        return threadPool.getActiveCount();
    }

    public int getInputQueueSize() {
        return inputQueue.size();
    }

    public int getSendQueueSize() {
        return sendQueue.size();
    }
}
