/*
 * Base for one HTTP call run on a pool thread. run() sends the request built by createRequest()
 * through the client from ClientFactory, hands a 200 response to onResponse(), and routes each
 * failure it catches to onError() with a severity level. After a failure the thread sleeps before
 * returning, which delays the next command that CommandThreadPoolExecutor schedules in
 * afterExecute. The once flag tells that executor not to schedule a follow-up.
 */
package com.baidu.aip.talker.command;

import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.exception.HttpResponseException;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.exception.UnPackException;
import com.baidu.aip.talker.http.ClientFactory;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractThreadCommand implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AbstractThreadCommand.class);
    protected ClientFactory clientFactory;
    /**
     * Request body for subclasses; null when built with the name-only constructor.
     */
    protected AbstractHttpEntity entity;
    /**
     * Read by CommandThreadPoolExecutor.afterExecute; true stops rescheduling after this run.
     */
    public boolean once = false;
    private String name;

    public void run() {
        CloseableHttpResponse response = null;
        boolean error = false;
        try {
            long begin = System.currentTimeMillis();
            log.trace("request begin:" + getName());

            response = this.clientFactory.getClient().execute(createRequest());

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200){

                // The body is read before throwing so the error message carries the server's
                // reply.
                String responseStr = EntityUtils.toString(response.getEntity());

                throw new HttpResponseException("status code is not 200 :" + statusCode + " , response:" + responseStr);

            }
            onResponse(response);
            log.trace("request end:" + getName() + " ,Time:" + (System.currentTimeMillis() - begin));
        } catch (TokenException e) {
            onError(e, ILevel.ERROR);
            error = true;
        } catch (SocketTimeoutException e) {

            log.error("Timeout Detected:" + e.getClass().getSimpleName());
            error = true;
            onError(e, ILevel.WARNING);
        } catch (NoHttpResponseException | HttpResponseException | SocketException e) {
            log.error("Connection Error Detected:" + e.getClass().getSimpleName());
            onError(e, ILevel.ERROR);
            error = true;
        } catch (IOException e) {
            Throwable cause = e.getCause();
            // An UnPackException wrapped in an IOException goes to ErrorCallbackHandler.receiveError instead
            // of onError.
            if (cause instanceof UnPackException) {
                ErrorCallbackHandler.receiveError((UnPackException) cause);
            } else {
                onError(e, ILevel.WARNING);
            }
            log.error("Http IOException Detected:" + e.getClass().getSimpleName());

            error = true;
        } catch (Exception e) {
            log.error("Unknown Exception Detected:" + e.getClass().getSimpleName());
            onError(e, ILevel.WARNING);
            error = true;
        } finally {
            // The response is closed on every path; a close failure is reported at WARNING but
            // does not set error, so it causes no sleep.
            if (response != null)
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("Response Close Exception", e);
                    onError(e, ILevel.WARNING);
                }
        }

        //线程出错后休眠一段时间，默认2秒
        if (error) {
            // Sleep length comes from app.threads.sleepMSonError, 2000 ms when unset; an interrupt
            // ends the sleep early and is reported at WARNING.
            int sleepMS = Conf.getInt("app.threads.sleepMSonError", 2000);
            try {
                Thread.sleep(sleepMS);
            } catch (InterruptedException e) {
                log.error("InterruptedException", e);
                onError(e, ILevel.WARNING);
            }
        }
    }

    public abstract void onResponse(CloseableHttpResponse response) throws IOException;

    public abstract void onError(Exception e, int errorCode);

    public abstract HttpUriRequest createRequest() throws TokenException;

    public String getName() {
        return this.name;
    }

    public void setOnce(boolean once) {
        this.once = once;
    }

    /**
     * name is used in log lines and, by the executor, in the worker thread name.
     */
    public AbstractThreadCommand(ClientFactory clientFactory, AbstractHttpEntity entity, String name) {
        this.clientFactory = clientFactory;
        this.entity = entity;
        this.name = name;
    }

    public AbstractThreadCommand(ClientFactory clientFactory, String name) {
        this(clientFactory, null, name);
    }
}
