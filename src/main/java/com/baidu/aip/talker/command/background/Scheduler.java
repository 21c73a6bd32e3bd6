/*
 * Builds the shared background parts: a token command factory, a start event check factory over
 * the non-confirmed start events map, a five-thread scheduled executor, and two intervals read
 * from configuration. createTokenThreadCommand reuses the factory's client factory and token
 * holder, so the constructor must run before it is called.
 */
package com.baidu.aip.talker.command.background;

import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.command.token.TokenHolder;
import com.baidu.aip.talker.command.token.TokenThreadCommand;
import com.baidu.aip.talker.command.token.TokenThreadCommandFactory;
import com.baidu.aip.talker.command.upload.Uploader;
import com.baidu.aip.talker.configuration.Conf;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Scheduler {

    private TokenThreadCommandFactory tokenThreadCommandFactory;

    public StartEventCheckCommandFactory startEventCheckCommandFactory;

    public ScheduledExecutorService scheduledExecutor;

    public int tokenRefreshInMinutes;

    public int startEventCheckInSeconds;

    public Scheduler(GlobalComponents globalComponents, Uploader uploader) {
        TokenHolder tokenHolder = globalComponents.getTokenHolder();
        tokenThreadCommandFactory = new TokenThreadCommandFactory(globalComponents.getClientFactory(), tokenHolder);

        startEventCheckCommandFactory =
                new StartEventCheckCommandFactory(globalComponents.getNonConfirmedStartEvents(), uploader);

        // Five core threads; nothing is scheduled on this executor inside this class.
        scheduledExecutor = new ScheduledThreadPoolExecutor(5);
        // 60 and 5 are the fallback values passed to Conf.getInt.
        tokenRefreshInMinutes = Conf.getInt("token.refreshInMinutes", 60);
        startEventCheckInSeconds = Conf.getInt("upload.startEventCheckInSeconds", 5);

    }

    public final TokenThreadCommand createTokenThreadCommand() {
        // The counter is static on TokenThreadCommandFactory, so every caller that increments it
        // shares one sequence, and each name gets a fresh number.
        String name = "tokenT-" + TokenThreadCommandFactory.counter.incrementAndGet();
        return new TokenThreadCommand(tokenThreadCommandFactory.clientFactory, tokenThreadCommandFactory.tokenHolder, name);
    }

}
