/*
 * Wires and runs the SDK components. init builds the shared token holder, HTTP client factory and
 * start-event map. It creates the uploader and downloader only when their thread counts are
 * positive, and fetches a token once so that bad credentials fail at startup. startEnv then
 * launches the worker threads and schedules token refresh and start-event checks. Sessions and the
 * send methods route data to the uploader. stop asks for a graceful shutdown and escalates to
 * stopNow if any pool is still running. Calls are expected in the order loadConf, initListeners,
 * init, startEnv.
 */
package com.baidu.aip.talker.controller;

import com.baidu.aip.talker.command.GlobalComponents;
import com.baidu.aip.talker.command.background.Scheduler;
import com.baidu.aip.talker.command.background.StartEventCheckCommand;
import com.baidu.aip.talker.command.background.StartEventCheckCommandFactory;
import com.baidu.aip.talker.command.background.StartEventMap;
import com.baidu.aip.talker.command.download.DownloadThreadCommand;
import com.baidu.aip.talker.command.download.Downloader;
import com.baidu.aip.talker.command.token.TokenHolder;
import com.baidu.aip.talker.command.token.TokenThreadCommand;
import com.baidu.aip.talker.command.upload.Uploader;
import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.common.exception.LoopException;
import com.baidu.aip.talker.common.exception.TokenException;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.IBaseController;
import com.baidu.aip.talker.facade.ISessionController;
import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.facade.upload.IBeforeUploadListener;
import com.baidu.aip.talker.http.ClientFactory;
import com.baidu.aip.talker.statistic.Stat;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerImpl implements IBaseController, ISessionController {

    private static final Logger       log = LoggerFactory.getLogger(ControllerImpl.class);

    /**
     * Null when upload.threadNum is zero or less.
     */
    private Uploader                  uploader;
    /**
     * Null when download.threadNum is zero or less; the methods below test for that before using
     * it.
     */
    private Downloader                downloader;
    private Scheduler                 scheduler;
    private IAfterDownloadListener    afterDownloadListener;
    /**
     * Kept so that stopNow can close the shared HTTP client.
     */
    private ClientFactory             clientFactory;

    /**
     * 注入错误回调监听器
     */
    protected void initListeners(IBeforeUploadListener beforeUploadListener,
            IAfterDownloadListener afterDownloadListener) {
        // Must be set before init, which hands this listener to GlobalComponents.
        this.afterDownloadListener = afterDownloadListener;

        ErrorCallbackHandler.setListeners(beforeUploadListener, afterDownloadListener);
    }

    /**
     * 初始化各种组件，建立它们之间的联系
     * 
     * @throws InitException
     */
    protected void init() throws InitException {
        //初始化总开关
        GlobalSwitch.reset();

        // 初始化Stat
        Stat.init();
        log.info("Stat is initialized");

        // A single TokenHolder is shared by the client factory and, through GlobalComponents, by
        // all the components.
        TokenHolder tokenHolder = new TokenHolder();
        clientFactory = new ClientFactory(tokenHolder);

        StartEventMap startEventMap = new StartEventMap(100);
        GlobalComponents globalComponents = new GlobalComponents(this.afterDownloadListener, tokenHolder, clientFactory,
                startEventMap);

        // 创建上传器
        int uploadThreadNum = Conf.getRequiredInt("upload.threadNum");
        if (uploadThreadNum > 0) {
            uploader = new Uploader(globalComponents);
            log.info("Uploader is initialized");
        }

        // 创建下载器
        int downloadThreadNum = Conf.getInt("download.threadNum", 1);
        if (downloadThreadNum > 0) {
            downloader = new Downloader(globalComponents);
            log.info("Downloader is initialized");
        }
        log.info("ClientFactory is initialized");

        // 创建定时器
        scheduler = new Scheduler(globalComponents, uploader);

        // 执行一次获取Token的逻辑
        scheduler.createTokenThreadCommand().run();

        try {
            // Used only to confirm that the token fetch succeeded; its TokenException becomes an
            // InitException pointing at the credentials.
            tokenHolder.getToken();
        } catch (TokenException e) {
            throw new InitException("token init failed ,maybe appKey appSecret error", e);
        }

        log.info("====All components are initialized=========");
    }

    /**
     * 启动所有线程，watcher，uploader，downloader
     */
    protected void startEnv() {
        log.info("Start Threads");

        // 启动所有线程
        startDownloadThreads();
        startUploadThreads();

        // 启动其它线程
        TokenThreadCommand tokenCommand = scheduler.createTokenThreadCommand();
        // The first refresh comes after one full period, since init already fetched a token;
        // tokenRefreshInMinutes is used for both the delay and the period.
        scheduler.scheduledExecutor.scheduleAtFixedRate(tokenCommand, scheduler.tokenRefreshInMinutes, scheduler.tokenRefreshInMinutes, TimeUnit.MINUTES);
        StartEventCheckCommandFactory checkCommandFactory = scheduler.startEventCheckCommandFactory;
        // Built from the factory's startEventMap and uploader rather than through a factory
        // method.
        StartEventCheckCommand checkCommand = new StartEventCheckCommand(checkCommandFactory.startEventMap,
                checkCommandFactory.uploader);
        // Runs every startEventCheckInSeconds seconds, first after one period.
        scheduler.scheduledExecutor.scheduleAtFixedRate(checkCommand, scheduler.startEventCheckInSeconds, scheduler.startEventCheckInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public Session startSession(Session.Config config) throws SendException, InitException {
        // Each call makes a new Session, and start sends its start event, so a send or
        // native-library failure surfaces from this method.
        Session session = new Session(this, config);
        session.start();
        return session;
    }

    @Override
    public void send(Event event) throws SendException {
        // Stamps the enqueue time in epoch milliseconds before the data is handed to the uploader.
        event.setSendTs(System.currentTimeMillis());

        uploader.send(event);
    }

    @Override
    public void send(SendData data) throws SendException {
        data.setSendTs(System.currentTimeMillis());

        uploader.send(data);
    }

    @Override
    public synchronized void stop() {
        log.info("SDK will be stopped");

        //关闭总开关
        GlobalSwitch.requestStop();

        // After the stop flag is set, a final speech_sdk_stop event is queued; a failure to send
        // it goes to the error callback instead of aborting shutdown.
        Event event = new Event();
        event.setName("speech_sdk_stop");
        try {
            uploader.send(event);
        } catch (SendException e) {
            ErrorCallbackHandler.sendError(e);
        }

        try {
            // Waits 3 s before closing the pools, which lets queued work such as the stop event
            // proceed.
            Thread.sleep(3 * 1000L);
        } catch (InterruptedException e) {
            log.error("sleep error", e);
        }

        GlobalSwitch.shutdown();
        // shutdown lets running and queued tasks finish but rejects new ones.
        scheduler.scheduledExecutor.shutdown();
        uploader.threadPool.shutdown();
        if (uploader.compressExecutor != null) {
            uploader.compressExecutor.shutdown();
        }
        GlobalSwitch.shutdown();
        if (downloader != null) {
            downloader.executor.shutdown();
        }

        try {
            // After one more second, each pool's termination is checked once, with no
            // awaitTermination loop.
            Thread.sleep(1 * 1000L);
        } catch (InterruptedException e) {
            log.error("sleep error", e);
        }

        boolean sTerminated = scheduler.scheduledExecutor.isTerminated();
        boolean uTerminated = uploader.threadPool.isTerminated();
        // A missing downloader counts as terminated.
        boolean dTerminated = downloader == null || downloader.executor.isTerminated();

        log.info("schedule status:" + sTerminated + ", uploader status:" + uTerminated + ", download status:"
                + dTerminated);

        // Any pool still running after the wait escalates to stopNow.
        if (!sTerminated || !uTerminated || !dTerminated) {
            stopNow();
        }
    }

    /**
     * Closes the shared HTTP client first, waits 3 s, then calls shutdownNow on every pool, which
     * interrupts running tasks. Callers can also use it directly, without going through stop.
     */
    public void stopNow() {
        log.info("SDK will be now force stopped");

        try {
            // An IOException on close is printed and the forced shutdown continues.
            clientFactory.getClient().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(3 * 1000L);
        } catch (InterruptedException e) {
            log.error("sleep error", e);
        }

        // 强制关闭所有线程池
        scheduler.scheduledExecutor.shutdownNow();
        GlobalSwitch.shutdown();
        uploader.threadPool.shutdownNow();
        if (uploader.compressExecutor != null) {
            uploader.compressExecutor.shutdownNow();
        }
        if (downloader != null) {
            downloader.executor.shutdownNow();
        }
    }

    @Override
    public Map<String, Long> getAllStats() {
        // Puts three live gauges, read again on each call, into the map of counters that Stat
        // returns.
        Map<String, Long> data = Stat.getAllStats();
        String[] extraStatKeys = new String[] { "active-upload-thread",
                "active-download-thread", "upload-queue-size" };
        for (String k : extraStatKeys) {
            data.put(k, getStatByKey(k));
        }
        return data;
    }

    /**
     * Three keys are computed from live thread and queue state, and any other key falls back to
     * Stat's counter. For example, active-download-thread is 0 when there is no downloader.
     */
    public long getStatByKey(String key) {
        if ("active-upload-thread".equals(key)) {
            return uploader.getStatThreadsNum();
        }
        else if ("active-download-thread".equals(key)) {
            return downloader == null ? 0 : downloader.getStatThreadsNum();
        }
        else if ("upload-queue-size".equals(key)) {
            return uploader.getInputQueueSize();
        }

        return Stat.getCount(key);
    }

    /**
     * Without an uploader this only logs an error and returns.
     */
    public void startUploadThreads() {
        if (uploader == null) {
            log.error("Upload Threads Num is 0");
            return;
        }
        uploader.start();

        log.info("=========Upload Threads started=============");
    }

    public void startDownloadThreads() {
        if (downloader == null) {
            log.error("Download Threads Num is 0");
            return;
        }
        // Creates one command per configured thread. A LoopException while creating a command is
        // logged and reported, and that slot is skipped, so fewer threads than threadNum may run.
        for (int i = 0; i < downloader.threadNum; i++) {
            DownloadThreadCommand command;
            try {
                command = downloader.threadCommandFactory.createDownloadThreadCommand();
            } catch (LoopException e) {
                Downloader.logger.error("download loop error", e);
                ErrorCallbackHandler.receiveError(e, ILevel.ERROR);
                continue;
            }
            downloader.executor.execute(command);
        }

        log.info("=========Download Threads started=============");
    }

    /**
     * Both overloads fill Conf and must run before init, which reads upload.threadNum and
     * download.threadNum.
     */
    protected void loadConf(String fileName) throws InitException {
        Conf.loadFromFile(fileName);
        log.info("Conf is loaded :" + fileName);
    }

    protected void loadConf(Properties properties) throws InitException {
        Conf.loadFromProperties(properties);
        log.info("Conf is loaded by properties");
    }
}
