/*
 * Holds one access token and its expiry so threads can share them. setExpiresIn stamps the
 * absolute expiry from the current clock. getToken hands the token out only while more than 60
 * seconds remain, and throws TokenException otherwise.
 */
package com.baidu.aip.talker.command.token;

import com.baidu.aip.talker.common.exception.TokenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenHolder {

    private static final Logger logger = LoggerFactory.getLogger(TokenHolder.class);

    private volatile String token;

    /**
     * Absolute expiry in epoch ms. 0 means no lifetime has been set yet, and
     * TokenThreadCommand.shouldCheck reads it directly for that reason.
     */
    volatile long expires = 0;

    volatile long expiresIn = 0;

    public TokenHolder() {
    }

    public synchronized String getToken() throws TokenException {
        if (token == null) {
            throw new TokenException("token is null");
        }
        long now = System.currentTimeMillis();
        // token will expire in 60 seconds
        if (expires < now + 60 * 1000) {
            // For example, expires = now + 59000 reaches this throw because it is below now +
            // 60000.
            throw new TokenException("token expires at:"
                    + expires + " , current is:" + System.currentTimeMillis());
        }
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    public long getExpires() {
        return expires;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * @param expiresIn use ms
     */
    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
        this.expires = System.currentTimeMillis() + expiresIn;
    }


}
