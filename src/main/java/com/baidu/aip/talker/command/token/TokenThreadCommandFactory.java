/*
 * Bundles a ClientFactory and a TokenHolder in public fields, along with a static AtomicLong
 * counter that every instance shares.
 */
package com.baidu.aip.talker.command.token;

import com.baidu.aip.talker.http.ClientFactory;

import java.util.concurrent.atomic.AtomicLong;

public class TokenThreadCommandFactory {

    public ClientFactory clientFactory;

    public TokenHolder tokenHolder;

    public static AtomicLong counter = new AtomicLong();

    public TokenThreadCommandFactory(ClientFactory clientFactory, TokenHolder tokenHolder) {
        this.clientFactory = clientFactory;
        this.tokenHolder = tokenHolder;
    }


}
