/*
 * Runs upload commands on a pool of core threads plus up to extra burst threads. activeExtra
 * counts how many commands flagged once are running at the moment. nextCommand supplies ordinary,
 * non-burst upload commands from the factory.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.command.CommandThreadPoolExecutor;

import java.util.concurrent.atomic.AtomicInteger;

public class UploadCommandThreadPoolExecutor extends CommandThreadPoolExecutor {


    UploadThreadCommandFactory commandFactory;

    AtomicInteger activeExtra = new AtomicInteger(0);

    int extraSize;

    public UploadCommandThreadPoolExecutor(UploadThreadCommandFactory commandFactory, int core, int extra) {
        // The maximum pool size is core + extra. For example, core 2 and extra 3 allow five
        // threads.
        super(core, core + extra);
        extraSize = extra;
        this.commandFactory = commandFactory;
    }


    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Every task run on this pool must be an AbstractThreadCommand, or this cast throws
        // ClassCastException.
        AbstractThreadCommand command = (AbstractThreadCommand) r;
        // activeExtra counts running commands with once set. The increment here is paired with the
        // decrement in afterExecute.
        if (command.once) {
            activeExtra.incrementAndGet();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        AbstractThreadCommand command = (AbstractThreadCommand) r;
        if (command.once) {
            activeExtra.decrementAndGet();
        }
    }


    @Override
    public final AbstractThreadCommand nextCommand() {
        return commandFactory.createUploadThreadCommand(false);
    }

}
