/*
 * Runs a background loop that, until the global shutdown flag is set, asks UploadTimeoutManager
 * for the command names whose packets timed out and starts one extra upload command on the
 * Uploader for each name not yet recorded. Recorded names and their start times live in
 * commandTimes, which is used only from run, and entries older than expireMillis are dropped so
 * the same name can trigger again later. An exception in one pass is reported through
 * ErrorCallbackHandler and the loop goes on.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.common.ErrorCallbackHandler;
import com.baidu.aip.talker.common.GlobalSwitch;
import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.common.ILevel;
import com.baidu.aip.talker.facade.exception.LevelException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 检测并执行一些Upload命令
 *
 */
public class UploadTimeoutCheckCommand implements Runnable {

    private Uploader uploader;

    /** 记录已经执行的超时命令名和时间,在一定时间后清除 */
    private HashMap<String, Long> commandTimes;

    /**
     * commandTimes 中命令超过这个时间(毫秒)就清除
     */
    private int expireMillis;

    private int sleepMs;

    public UploadTimeoutCheckCommand(Uploader uploader) {
        this.uploader = uploader;
        this.commandTimes = new HashMap<String, Long>(32);
        // Configured minutes times 60,000, e.g. the default 15 gives 900,000 ms.
        this.expireMillis = 60 * 1000
                * Conf.getInt("upload.timeoutCommandName.checkTimeInMinutes", 15);
        // Half the packet send timeout, capped at 200 ms: the default 1000 gives min(200, 500) =
        // 200, while a 300 ms timeout gives 150.
        this.sleepMs = Math
                .min(200,
                        Conf.getInt("http.upload.package.sendTimeoutInMs", 1000) / 2);
    }

    @Override
    public void run() {
        while (!GlobalSwitch.isShutdown()) {
            try {
                // 检测执行超时命令
                Set<String> commandNames = UploadTimeoutManager
                        .getExpiresCommands();
                for (String commandName : commandNames) {
                    // A name recorded within the last expireMillis is skipped, so each name starts
                    // at most one extra command per window.
                    if (!commandTimes.containsKey(commandName)) {
                        executeExtraCommand(commandName);
                    }
                }
                clear();
                // The sleep is inside the try, so an exception skips it and the next pass starts
                // at once; an interrupt is reported at ERROR level like any other exception.
                Thread.sleep(sleepMs);
            } catch (LevelException e) {
                ErrorCallbackHandler.sendError(e);
            } catch (Exception e) {
                ErrorCallbackHandler.sendError(e, ILevel.ERROR);
            }
        }
    }

    /**
     * 清除执行超时的命令
     */
    private void clear() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = commandTimes.entrySet()
                .iterator(); it.hasNext();) {
            Map.Entry<String, Long> entry = it.next();
            // Strictly greater, so an entry exactly expireMillis old survives one more pass.
            if (now - entry.getValue() > expireMillis) {
                it.remove();
            }
        }
    }

    /**
     * 执行超时的命令
     *
     * @param commandName 命令名
     * @throws LevelException
     */
    private void executeExtraCommand(String commandName) throws LevelException {
        // The name is recorded before the command is started, so if executeExtraCommand throws,
        // the name still blocks retries until it expires.
        commandTimes.put(commandName, System.currentTimeMillis());
        uploader.executeExtraCommand();
    }
}
