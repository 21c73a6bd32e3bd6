/*
 * Default upload listener that prints local send exceptions with their level and stack trace. The
 * four compress and upload stage callbacks are empty, so a subclass overrides them to read the
 * SendInfo timestamps.
 */
package com.baidu.aip.talker.facade.upload;

/**
 * 默认实现
 * <p/>
 * 业务相关实现,你可以自己定义
 */
public class LogBeforeUploadListener implements IBeforeUploadListener {

    @Override
    public void onSendLocalException(Exception e, int level) {
        System.out.println("LogBeforeUploadListener Exception , level :" + level);
        e.printStackTrace();
    }

    @Override
    public void onBeforeUpload(SendInfo sendInfo) {

    }

    @Override
    public void onAfterUpload(SendInfo sendInfo) {

    }

    @Override
    public void onBeforeCompress(SendInfo sendInfo) {

    }

    @Override
    public void onAfterCompress(SendInfo sendInfo) {

    }
}
