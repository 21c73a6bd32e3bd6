/*
 * Creates upload commands that each wrap a new UploadDataEntity over the one shared queue, so
 * several running commands take items from the same queue. Ids come from a static counter that all
 * factories share.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.http.ClientFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class UploadThreadCommandFactory {

    private static AtomicLong counter = new AtomicLong();


    private ClientFactory clientFactory;

    private BlockingQueue<SendData> queue;

    public UploadThreadCommandFactory(GlobalComponents globalComponents, BlockingQueue<SendData> queue) {
        this.clientFactory = globalComponents.getClientFactory();
        this.queue = queue;
    }

    public final UploadThreadCommand createUploadThreadCommand(boolean burst) {
        // For example, a third call with burst true yields "uploadT-3-EXTRA", and the command is
        // marked once.
        String id = "uploadT-" + counter.incrementAndGet();
        if (burst) {
            id = id + "-EXTRA";
        }

        UploadThreadCommand command = new UploadThreadCommand(this.clientFactory,
                new UploadDataEntity(queue, id),
                id);
        command.setOnce(burst);
        return command;
    }
}
