/*
 * Runs each task synchronously on the calling thread, without queueing.
 */
package com.baidu.aip.talker.test;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        command.run();
    }

}
