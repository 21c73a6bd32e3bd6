/*
 * Sends one upload request whose body is the streaming UploadDataEntity given at construction.
 * createRequest builds a POST to the upload URL carrying the access token and the configured
 * scope. The response body is read and logged only in debug mode. Errors go to
 * ErrorCallbackHandler with their error code.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.http.ClientFactory;
import com.baidu.aip.talker.http.RequestFactory;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadThreadCommand extends AbstractThreadCommand {

    private static final Logger logger = LoggerFactory.getLogger(UploadThreadCommand.class);

    public UploadThreadCommand(ClientFactory clientFactory, AbstractHttpEntity entity, String id) {
        super(clientFactory, entity, id);
    }

    @Override
    public final void onResponse(CloseableHttpResponse httpResponse) throws IOException {

        if (Conf.isDebug()) {
            String jsonResult = EntityUtils.toString(httpResponse.getEntity());
            logger.debug("upload result is :" + jsonResult);
        }
    }

    @Override
    public final void onError(Exception e, int errorCode) {
        ErrorCallbackHandler.sendError(e, errorCode);
    }

    @Override
    public final HttpUriRequest createRequest() throws TokenException {
        RequestFactory requestFactory = clientFactory.requestFactory;
        String url = requestFactory.withAccessToken(requestFactory.uploadUrl);
        // The scope is joined with "&", so it follows whatever query string withAccessToken
        // produced.
        String uploadUrl = url + "&scope=" + Conf.getString("app.scope");
        RequestFactory.logger.info("upload url is " + uploadUrl);
        HttpPost post = new HttpPost(uploadUrl);
        // Chunked transfer fits this entity because it reports a content length of 0 and writes an
        // open-ended stream until its loop ends.
        entity.setChunked(true);
        post.setEntity(entity);
        return post;
    }


}
