package com.baidu.aip.talker.command.download;

import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.common.exception.LoopException;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.http.ClientFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates the {@link DownloadThreadCommand}s of the download channel.
 */
public class DownloadThreadCommandFactory {

    /**
     * Static, so names stay unique across all factory instances in the process.
     */
    private static AtomicLong counter = new AtomicLong();

    private ClientFactory clientFactory;

    //set the callback to deal with the asr msg
    private IAfterDownloadListener afterDownloadListener;

    private StartEventMap nonConfirmedStartEvents;

    public DownloadThreadCommandFactory(GlobalComponents globalComponents) {
        this.clientFactory = globalComponents.getClientFactory();
        this.afterDownloadListener = globalComponents.getAfterDownloadListener();
        this.nonConfirmedStartEvents = globalComponents.getNonConfirmedStartEvents();
    }

    // each command gets a unique name, which is also sent as the connection id
    public final DownloadThreadCommand createDownloadThreadCommand() throws LoopException {
        String downloadName = "downloadT-" + counter.incrementAndGet();
        // The name doubles as connectionId in the request body, e.g. downloadT-1; building the
        // JSON may throw LoopException.
        DownloadRequestEntity requestEntity = new DownloadRequestEntity(downloadName);
        return new DownloadThreadCommand(this.clientFactory, requestEntity, downloadName,
                afterDownloadListener,nonConfirmedStartEvents);
    }

}
