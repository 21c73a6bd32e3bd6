/*
 * Default result listener. It prints each received result or server error to standard output, and
 * prints local exceptions as their level followed by the stack trace.
 */
package com.baidu.aip.talker.facade.download;

/**
 * 默认实现
 *
 * 业务相关实现,你可以自己定义
 *
 */
public class LogAfterDownloadListener implements IAfterDownloadListener {

    @Override
    public void onReceive(String result) {
        System.out.println("RESULT receive success:" + result);
    }

    @Override
    public void onReceiveError(String result) {
        System.out.println("RESULT receive success with SERVER error:" + result);
    }

    @Override
    public void onRecieveLocalException(Exception e, int level) {
        System.out.println("LogAfterDownloadListener Exception , level :" + level);
        e.printStackTrace();
    }
}
