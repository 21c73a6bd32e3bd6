package com.baidu.aip.talker.facade.download;

/**
 * 异步接受见证结果后的回调
 *
 * 单线程语义。
 * 包括:
 在开始和结束时，UploadInfo需要回复
 心跳和响应知识库，不需要回复
 SDK错误,仅日志需要回复
 正常时候，不要有大量日志
 特殊情况下的日志，一些基本信息，市调执行到了哪个环节
 *
 */
public interface IAfterDownloadListener {

    public void onReceive(String result);

    public void onReceiveError(String result);

    /**
     * level is ILevel.WARNING (8) or ILevel.ERROR (16). The method name is spelled as it stands
     * here.
     */
    public void onRecieveLocalException(Exception e, int level);

}
