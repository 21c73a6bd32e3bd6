/*
 * Test listener for both the upload and download callbacks of the SDK. Each callback appends to a
 * CopyOnWriteArrayList, so SDK threads can add while the test thread reads. Results, download
 * errors and local receive exceptions share the received list and are told apart by an "ERROR " or
 * "EXCEPTION " prefix. has and hasSendError search those lists by substring.
 */
package com.baidu.aip.talker;

import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.facade.upload.IBeforeUploadListener;
import com.baidu.aip.talker.facade.upload.SendInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records every callback the SDK makes. */
public class RecordingListener implements IBeforeUploadListener, IAfterDownloadListener {

    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<Exception> sendErrors = new CopyOnWriteArrayList<>();
    public final List<Integer> sendErrorLevels = new CopyOnWriteArrayList<>();
    public final List<SendInfo> beforeUpload = new CopyOnWriteArrayList<>();
    public final List<SendInfo> afterUpload = new CopyOnWriteArrayList<>();
    public final List<SendInfo> beforeCompress = new CopyOnWriteArrayList<>();
    public final List<SendInfo> afterCompress = new CopyOnWriteArrayList<>();

    /** true when a received result contains every fragment */
    public boolean has(String... fragments) {
        // A match needs all fragments in one single result, so fragments spread over two results
        // don't count. With no fragments any received result matches, and an empty list gives
        // false.
        for (String result : received) {
            boolean all = true;
            for (String fragment : fragments) {
                all &= result.contains(fragment);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSendError(String fragment) {
        for (Exception e : sendErrors) {
            // String.valueOf turns a null message into "null", so contains never sees null.
            if (String.valueOf(e.getMessage()).contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(String result) {
        received.add(result);
    }

    @Override
    public void onReceiveError(String result) {
        received.add("ERROR " + result);
    }

    @Override
    public void onRecieveLocalException(Exception e, int level) {
        received.add("EXCEPTION " + e);
    }

    @Override
    public void onSendLocalException(Exception e, int level) {
        // The level is appended right after its exception; tests read sendErrorLevels.get(0) as
        // the level of the first reported error.
        sendErrors.add(e);
        sendErrorLevels.add(level);
    }

    @Override
    public void onBeforeUpload(SendInfo sendInfo) {
        beforeUpload.add(sendInfo);
    }

    @Override
    public void onAfterUpload(SendInfo sendInfo) {
        afterUpload.add(sendInfo);
    }

    @Override
    public void onBeforeCompress(SendInfo sendInfo) {
        beforeCompress.add(sendInfo);
    }

    @Override
    public void onAfterCompress(SendInfo sendInfo) {
        afterCompress.add(sendInfo);
    }
}
