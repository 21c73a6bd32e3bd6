/*
 * Fetches an access token with an HTTP GET, using the configured app key and secret. It checks the
 * token with a TokenVerifyCommand and then stores it, with its lifetime, in the shared
 * TokenHolder. run sends the request only when shouldCheck finds no expiry set or less than a
 * quarter of the lifetime left, so the command can be run repeatedly and fetch only when needed. A
 * response with no token or a non-positive lifetime is reported through ErrorCallbackHandler and
 * leaves the holder unchanged.
 */
package com.baidu.aip.talker.command.token;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.http.ClientFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenThreadCommand extends AbstractThreadCommand {

    private static final Logger logger = LoggerFactory.getLogger(TokenThreadCommand.class);

    private String appKey;

    private String appSecret;

    private TokenHolder tokenHolder;

    public TokenThreadCommand(ClientFactory clientFactory,
                              TokenHolder tokenHolder, String commandId) {
        super(clientFactory, commandId);
        this.tokenHolder = tokenHolder;
        this.appKey = Conf.getString("app.appKey");
        this.appSecret = Conf.getString("app.appSecret");
    }

    private boolean shouldCheck() {
        // expires is 0 only while setExpiresIn has never run on this holder, so a first fetch is
        // always made.
        if (tokenHolder.expires == 0) {
            return true;
        }

        // refresh when less than 25% of the lifetime remains
        long remaining = tokenHolder.expires - System.currentTimeMillis();
        // With expiresIn 3600000 ms, a fetch happens once fewer than 900000 ms remain. For
        // lifetimes under 240 s, this quarter mark falls inside the 60 s window in which
        // TokenHolder.getToken already throws.
        if (remaining < tokenHolder.expiresIn / 4) {
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        if (shouldCheck()) {
            super.run();
        } else {
            logger.debug("token check skipped");
        }
    }

    @Override
    public final void onResponse(CloseableHttpResponse httpResponse) throws IOException {
        String jsonResult = EntityUtils.toString(httpResponse.getEntity());
        if (jsonResult == null) {
            TokenException exception = new TokenException("token json response is null");
            logger.error("json is null", exception);
            ErrorCallbackHandler.sendError(exception);
            return;
        }

        JsonNode node = JsonUtil.readTree(jsonResult);
        String token = JsonUtil.getText(node, "access_token");
        // expires_in is in seconds. Multiplying by 1000L makes the product a long, so large values
        // cannot overflow int.
        long expiresInMS = JsonUtil.getInt(node, "expires_in") * 1000L;
        if (expiresInMS > 0 && token != null) {
            // The candidate token is checked by calling run on the current thread, and verified is
            // read as soon as run returns. A token that fails the check is never stored, and an
            // IOException is thrown instead.
            TokenVerifyCommand verifyCommand = new TokenVerifyCommand(clientFactory, getName() + "-verify", token);
            verifyCommand.run();
            if (verifyCommand.verified) {
                tokenHolder.setExpiresIn(expiresInMS);
                tokenHolder.setToken(token);
                logger.info("new token obtained, expires in MS:" + expiresInMS);
            } else {
                throw new IOException("token verification error");
            }
        } else {
            TokenException exception = new TokenException("token response is not correct:" + jsonResult);
            logger.error("token response is not expected", exception);
            ErrorCallbackHandler.sendError(exception);
        }
    }

    @Override
    public final void onError(Exception e, int errorCode) {
        ErrorCallbackHandler.sendError(e, errorCode);
    }

    @Override
    public final HttpUriRequest createRequest() throws TokenException {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("client_id", appKey));
        params.add(new BasicNameValuePair("client_secret", appSecret));

        // client_secret is left out of the log
        logger.info("token fetch params:" + params.subList(0, 2).toString());

        // The URL and query come from clientFactory.requestFactory.createGet with these three
        // params, and each request gets a fresh config from ClientFactory.newRequestConfig.
        HttpGet get = clientFactory.requestFactory.createGet(params);
        get.setConfig(ClientFactory.newRequestConfig());
        return get;
    }


}
