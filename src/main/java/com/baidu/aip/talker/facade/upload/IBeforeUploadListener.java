package com.baidu.aip.talker.facade.upload;

import com.baidu.aip.talker.facade.common.ILevel;

/**
 * 上传数据前的回调
 * 包括:
 * 1.压缩前, 压缩后
 * 2.上传前, 上传后
 * 3.Event发送时间戳
 * <p/>
 * 正常时候，不要有大量日志
 * 特殊情况下的日志，一些基本信息，市调执行到了哪个环节
 */
public interface IBeforeUploadListener extends ILevel {


    /**
     * Implementations inherit WARNING and ERROR from ILevel to interpret level.
     */
    public void onSendLocalException(Exception e, int level);

    /**
     * Receives a SendInfo snapshot at each upload and compress stage.
     */
    public void onBeforeUpload(SendInfo sendInfo);

    public void onAfterUpload(SendInfo sendInfo);

    public void onBeforeCompress(SendInfo sendInfo);

    public void onAfterCompress(SendInfo sendInfo);

}
