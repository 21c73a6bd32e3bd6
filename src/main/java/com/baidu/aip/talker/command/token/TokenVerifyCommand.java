/*
 * Checks a freshly obtained access token by POSTing a small JSON body with the SDK id to the auth
 * URL, with the token attached. The reply is parsed into Response. verified becomes true only when
 * the parsed status is 0. Any other status is logged and reported through ErrorCallbackHandler.
 * TokenThreadCommand reads verified directly after running this command.
 */
package com.baidu.aip.talker.command.token;

import com.baidu.aip.talker.command.AbstractThreadCommand;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.JsonUtil;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.http.ClientFactory;
import com.baidu.aip.talker.http.RequestFactory;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenVerifyCommand extends AbstractThreadCommand {

    private static final Logger logger = LoggerFactory.getLogger(TokenVerifyCommand.class);

    private String token;

    /**
     * Stays false unless onResponse parses a status of 0. A null body, a parse failure or a call
     * to onError all leave the token unverified.
     */
    boolean verified = false;

    public TokenVerifyCommand(ClientFactory clientFactory, String commandId, String token) {
        super(clientFactory, commandId);
        this.token = token;
    }

    @Override
    public final void onResponse(CloseableHttpResponse httpResponse)
            throws IOException {
        String jsonResult = EntityUtils
                .toString(httpResponse.getEntity());
        if (jsonResult == null) {
            TokenException exception = new TokenException("tokenVerify json response is null");
            logger.error("json is null", exception);
            ErrorCallbackHandler.sendError(exception);
            return;
        }

        Response response;
        try {
            // A body that cannot be mapped to Response is logged with its raw text and rethrown,
            // so verified stays false.
            response = JsonUtil.fromJson(jsonResult, Response.class);

        } catch (IOException ex) {
            logger.error("json response is not in correct format:" + jsonResult, ex);
            throw ex;
        }

        verified = response.getStatus() == 0;
        if (!verified) {
            String msg = "token check failed" + jsonResult;
            ErrorCallbackHandler.sendError(msg);
            logger.error(msg);
        } else if (Conf.isDebug()) {
            logger.debug("token check success:" + jsonResult);
        }

    }

    @Override
    public final void onError(Exception e, int errorCode) {
        ErrorCallbackHandler.sendError(e, errorCode);
    }

    /**
     * Builds the token verify request.
     */
    @Override
    public final HttpUriRequest createRequest() throws TokenException {
        // The body is a one-entry map of sdkId to Conf.getSdkId(). If serialization fails, the
        // error is reported and the literal "{}" is sent instead.
        Map<String, String> params = new HashMap<>(1);
        params.put("sdkId", Conf.getSdkId());
        String json = "{}";
        try {
            json = JsonUtil.toJson(params);
        } catch (JsonProcessingException e) {
            ErrorCallbackHandler.sendError(e);
        }

        // The entity bytes are encoded with the JVM default charset.
        StringEntity entity = new StringEntity(json, Charset.defaultCharset());
        RequestFactory requestFactory = clientFactory.requestFactory;
        // The token travels in the URL built from requestFactory.authUrl, not in the body.
        String url = RequestFactory.withAccessToken(requestFactory.authUrl, token);
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        post.setConfig(ClientFactory.newRequestConfig());
        return post;
    }


    /**
     * Mapped from the verify reply. ignoreUnknown lets extra fields pass. status starts at -1, so
     * a reply without a status field counts as a failure.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response {
        private int status = -1;
        private String msg;
        private int code;

        public int getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public int getCode() {
            return code;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setCode(int code) {
            this.code = code;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Response)) return false;
            final Response other = (Response) o;
            if (!(other instanceof Response)) return false;
            if (this.getStatus() != other.getStatus()) return false;
            final String this$msg = this.getMsg();
            final String other$msg = other.getMsg();
            if (this$msg == null ? other$msg != null : !this$msg.equals(other$msg)) return false;
            if (this.getCode() != other.getCode()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result * 59 + value, and a null msg adds 43. For example,
            // status 0, msg null and code 0 give 1*59+0 = 59, then 59*59+43 = 3524, then 3524*59+0
            // = 207916.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getStatus();
            final String $msg = this.getMsg();
            result = result * PRIME + ($msg == null ? 43 : $msg.hashCode());
            result = result * PRIME + this.getCode();
            return result;
        }

        @Override
        public String toString() {
            return "TokenVerifyCommand.Response(status=" + this.getStatus() + ", msg=" + this.getMsg() + ", code=" + this.getCode() + ")";
        }
    }

}
