/*
 * Supplies download commands to the command pool and marks the download channel inactive after
 * each command finishes, whether it ended normally or with an error.
 */
package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.command.CommandThreadPoolExecutor;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.common.exception.LoopException;
import com.baidu.aip.talker.facade.common.ILevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the download commands and clears the download-active flag after each one.
 */
public class DownloadCommandThreadPoolExecutor extends CommandThreadPoolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DownloadCommandThreadPoolExecutor.class);

    private DownloadThreadCommandFactory factory;

    public DownloadCommandThreadPoolExecutor(DownloadThreadCommandFactory factory, int threadNum) {
        super(threadNum);
        this.factory = factory;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Runs in the worker thread after each command, so a channel that ended abruptly still
        // clears the active flag set on its first frame.
        GlobalSwitch.setIsDownloadThreadActive(false);
        super.afterExecute(r, t);
    }


    @Override
    public final AbstractThreadCommand nextCommand() {
        // When GlobalSwitch.isStopRequested() is true no command is created and null is returned.
        if (GlobalSwitch.isStopRequested()) {
            return null;
        }
        try {
            logger.info("download command Created");
            // A LoopException here comes from building the request entity's JSON.
            return factory.createDownloadThreadCommand();
        } catch (LoopException e) {
            e.printStackTrace();
            ErrorCallbackHandler.receiveError(e, ILevel.ERROR);
        }
        // Null is also returned after a failed creation, the same result as a stop request.
        return null;
    }


}
