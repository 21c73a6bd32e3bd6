package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.configuration.Conf;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the thread pool that runs the download commands.
 */
public class Downloader {

    public static final Logger logger = LoggerFactory.getLogger(Downloader.class);

    public ThreadPoolExecutor executor;

    /**
     * number of download threads, 1 by default
     */
    public int threadNum;

    public DownloadThreadCommandFactory threadCommandFactory;

    public Downloader(GlobalComponents globalComponents) {
        threadNum = Conf.getInt("download.threadNum", 1);
        threadCommandFactory = new DownloadThreadCommandFactory(globalComponents);
        executor = new DownloadCommandThreadPoolExecutor(threadCommandFactory, threadNum);
    }

    /**
     * Returns the executor's active count, an approximate number of download threads that are
     * running.
     */
    public long getStatThreadsNum() {
        return this.executor.getActiveCount()  ;
    }

}
