/*
 * Bundles what one package write needs: the SendData, and an UploadPackage built from the package
 * number and command id. It also holds a send timeout from configuration (default 1000 ms) and the
 * stop flag shared with the owning UploadDataEntity. writer is left null here and filled in by
 * UploadDataEntity.writePackage.
 */
package com.baidu.aip.talker.command.upload;

import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.http.protocol.TransferDataWriter;
import com.baidu.aip.talker.http.protocol.UploadPackage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadData {

    static final Logger logger = LoggerFactory.getLogger(UploadData.class);

    String commandId;

    int sendTimeoutMs;


    UploadPackage uploadPackage;

    SendData sendData;

    TransferDataWriter writer;

    /**
     * Setting this flag ends the owning entity's write loop at its next check.
     */
    AtomicBoolean stopFlag;

    public UploadData(SendData sendData, int packageNum,
                      String commandId, AtomicBoolean stopFlag) {
        this.sendData = sendData;
        this.commandId = commandId;
        this.uploadPackage = new UploadPackage(sendData, packageNum, commandId);
        this.sendTimeoutMs = Conf.getInt("http.upload.package.sendTimeoutInMs", 1000);
        this.stopFlag = stopFlag;
    }

}
