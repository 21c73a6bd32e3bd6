/*
 * Tracks in-flight packets in a static map keyed by a caller-supplied key, each with a deadline of
 * now plus the send timeout; callers remove the key once the packet is handled.
 * getExpiresCommands, polled by UploadTimeoutCheckCommand, drops every entry past its deadline and
 * returns the distinct command names of those that count as timed out, setting each one's shared
 * stop flag. init must run before add, remove or getExpiresCommands, because the map is created
 * there; Uploader's constructor calls it.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.send.SendData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连续发包超时管理，用来检测是否有超时未处理的包 如果有,则返回对应的命令名
 *
 */
public class UploadTimeoutManager {
    private static final Logger LOG = LoggerFactory
            .getLogger(UploadTimeoutManager.class);

    private static ConcurrentHashMap<String, TimeoutInfo> timeoutInfos;
    private static int sendTimeoutMs;

    public static void init(Uploader theUploader) {
        timeoutInfos = new ConcurrentHashMap<String, TimeoutInfo>(1024);
        // The default here is 2000 ms, whereas UploadTimeoutCheckCommand reads the same key with a
        // default of 1000.
        sendTimeoutMs = Conf.getInt("http.upload.package.sendTimeoutInMs", 2000);
    }

    public static void add(String key, String commandName, SendData data,
            AtomicBoolean stopFlag) {
        // The deadline is fixed at creation; adding the same key again replaces the earlier entry
        // and its deadline.
        TimeoutInfo info = new TimeoutInfo(commandName, sendTimeoutMs,
                data.isHeartBeat(), stopFlag);
        timeoutInfos.put(key, info);
    }

    public static void remove(String key) {
        timeoutInfos.remove(key);
    }

    public static class TimeoutInfo {
        String commandName;
        long expires;
        boolean heartBeat;
        AtomicBoolean expired;

        public TimeoutInfo(String commandName, int timeoutMs,
                boolean heartBeat, AtomicBoolean stopFlag) {
            this.commandName = commandName;
            this.expires = System.currentTimeMillis() + timeoutMs;
            this.heartBeat = heartBeat;
            // The caller's flag object itself is kept, so setting it on timeout is visible to
            // whoever passed it in.
            this.expired = stopFlag;
        }

        public final String getCommandName() {
            return commandName;
        }

        public final long getExpires() {
            return expires;
        }

    }

    public static Set<String> getExpiresCommands() {
        // A set, so several timed-out packets of one command yield a single name.
        Set<String> expiresCommandNames = new HashSet<>(10);
        long timeNow = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, TimeoutInfo>> it = timeoutInfos.entrySet()
                .iterator(); it.hasNext();) {

            Map.Entry<String, TimeoutInfo> entry = it.next();
            TimeoutInfo timeoutInfo = entry.getValue();
            // 包超时了,记录命令名以便启动新的upload命令
            if (timeoutInfo.getExpires() < timeNow) {
                // 非心跳包 或 下载线程活跃时才会做超时处理
                if (!timeoutInfo.heartBeat || GlobalSwitch.isDownloadThreadActive()) {
                    LOG.info(entry.getKey() + ": extra command expires ; "
                            + timeoutInfo.getExpires() + ": " + timeNow);
                    expiresCommandNames.add(timeoutInfo.getCommandName());
                    timeoutInfo.expired.set(true); // 标记超时
                }
                // Removed whether or not it was reported, so each entry is handled at most once;
                // ConcurrentHashMap's iterator supports this removal during concurrent puts.
                it.remove(); //移除cache
            }
        }
        if (!expiresCommandNames.isEmpty()) {
            LOG.info("expiresCommands:" + expiresCommandNames);
        }
        return expiresCommandNames;
    }
}
