/*
 * Builds service URLs from configuration: down, up and auth endpoints under
 * service.http.server.url, and GET requests against a separate token server URL. withAccessToken
 * appends the URL-encoded token and an SDK version tag. The one-argument form takes the token from
 * the TokenHolder.
 */
package com.baidu.aip.talker.http;

import com.baidu.aip.talker.command.token.TokenHolder;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.IController;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RequestFactory
 *
 */
public class RequestFactory {

    public static final Logger logger = LoggerFactory.getLogger(RequestFactory.class);

    public String downUrl = Conf.getString("service.http.server.url") + "/down";

    public String uploadUrl = Conf.getString("service.http.server.url") + "/up";

    private String tokenUrl;

    public String authUrl = Conf.getString("service.http.server.url") + "/auth";

    private TokenHolder tokenHolder;

    public RequestFactory(TokenHolder tokenHolder) {
        // The token server URL is read once here, while the service URLs are read by the field
        // initializers.
        this.tokenUrl = Conf.getString("token.http.server.url");
        this.tokenHolder = tokenHolder;
    }

    /**
     * Appends params as query parameters to the token URL. A malformed token URL surfaces as an
     * unchecked RuntimeException, and the method is final, so subclasses cannot change it.
     */
    public final HttpGet createGet(List<NameValuePair> params) {
        URI uri;
        try {
            URIBuilder uriBuilder = new URIBuilder(tokenUrl);
            uriBuilder.addParameters(params);
            uri = uriBuilder.build();
        } catch (URISyntaxException ex) {
            throw new RuntimeException("uri form error", ex);
        }
        return new HttpGet(uri);
    }

    /**
     * Always appends with "?", so the url must carry no query yet. For example, url U and token "a
     * b" give U + "?access_token=a+b&sdk=JAVA_0.3.1".
     */
    public static String withAccessToken(String url, String access_token) {
        String result;
        try {
            result = url + "?access_token=" + URLEncoder.encode(access_token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("url access_token encode error", e);
            result = url + "?access_token=" + access_token;
        }
        result = result + "&sdk=JAVA_" + IController.VERSION;
        return result;
    }

    /**
     * Any TokenException from tokenHolder.getToken() propagates to the caller unchanged.
     */
    public String withAccessToken(String url) throws TokenException {
        String accessToken = tokenHolder.getToken();
        return withAccessToken(url, accessToken);
    }
}
