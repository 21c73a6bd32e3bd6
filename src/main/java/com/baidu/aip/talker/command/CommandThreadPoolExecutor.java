/*
 * Thread pool that keeps a stream of AbstractThreadCommand runs going: each finished command
 * triggers nextCommand(), and a non-null result is sent back to the same pool. Only
 * AbstractThreadCommand instances passed through execute() work here, since both hooks cast the
 * Runnable; submit() would wrap it and fail the cast.
 */
package com.baidu.aip.talker.command;

import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.configuration.Conf;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reschedules work after each command finishes, unless the command is marked once or
 * GlobalSwitch.isShutdown() returns true.
 */
public abstract class CommandThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Logger log = LoggerFactory.getLogger(CommandThreadPoolExecutor.class);

    public CommandThreadPoolExecutor(int corePoolSize) {
        // The maximum is twice the core size, e.g. 4 core threads allow 8 threads and an 8-slot
        // queue.
        this(corePoolSize, corePoolSize << 1);
    }

    public CommandThreadPoolExecutor(int corePoolSize, int maximumPoolSize) {
        // Idle threads above the core count are kept for 180 minutes.
        super(corePoolSize, maximumPoolSize, 180L, TimeUnit.MINUTES, new ArrayBlockingQueue<>(maximumPoolSize));
    }

    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        AbstractThreadCommand cmd = (AbstractThreadCommand) r;
        t.setName(Conf.getSdkId() + "_" + cmd.getName());
        log.info("beforeExecute Thread Info:" + t.getName() + ":" + Thread.currentThread().getId());
    }

    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        AbstractThreadCommand cmd = (AbstractThreadCommand) r;
        log.info("afterExecute Command Info:" + cmd.getName() + ":" + Thread.currentThread().getId());
        if (cmd.once) {
            return;
        }

        if (GlobalSwitch.isShutdown()) {
            return;
        }

        // A null from nextCommand() ends this chain of commands.
        AbstractThreadCommand nextCmd = nextCommand();
        if (nextCmd != null)
            execute(nextCmd);
    }

    public abstract AbstractThreadCommand nextCommand();
}
