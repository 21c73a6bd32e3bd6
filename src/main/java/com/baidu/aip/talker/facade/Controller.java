/*
 * Builds the single live SDK controller. Each constructor takes the Controller.class lock and
 * refuses to run while another instance is initialized. It then loads configuration from a file or
 * from the given Properties, registers the upload and download listeners, runs init(), sets the
 * shared flag and starts the environment. stop() clears the flag, so a new Controller can be built
 * afterwards.
 */
package com.baidu.aip.talker.facade;

import com.baidu.aip.talker.controller.ControllerImpl;
import com.baidu.aip.talker.facade.download.IAfterDownloadListener;
import com.baidu.aip.talker.facade.exception.InitException;
import com.baidu.aip.talker.facade.upload.IBeforeUploadListener;

import java.util.Properties;

/**
 * 实际控制器
 */
public class Controller extends ControllerImpl implements IController {

    /**
     * Shared by all instances. It is written under the Controller.class lock in the constructors
     * and under the instance lock in stop().
     */
    private static boolean isInitialized = false;

    public Controller(IBeforeUploadListener beforeUploadListener,
            IAfterDownloadListener afterDownloadListener) throws InitException {
        synchronized (Controller.class){
            if (isInitialized) {
                throw new InitException(
                        "Uploader must be only one instance");
            }

            // The file name comes from getConfFilename(), so a subclass can override where the
            // configuration is read from.
            loadConf(getConfFilename());
            initListeners(beforeUploadListener, afterDownloadListener) ;
            init();

            // Set before startEnv(), so a second construction is rejected even while the
            // environment is still starting.
            isInitialized = true;
            startEnv();
        }
    }

    public Controller(IBeforeUploadListener beforeUploadListener,
            IAfterDownloadListener afterDownloadListener,
            Properties configurations) throws InitException {
        synchronized (Controller.class) {
            if (isInitialized) {
                throw new InitException(
                        "Uploader must be only one instance");
            }
            loadConf(configurations);
            initListeners(beforeUploadListener, afterDownloadListener);
            init();
            isInitialized = true;
            startEnv();
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // Cleared only after super.stop() has run, which lets a later constructor call pass the
        // single-instance check.
        isInitialized = false;
    }

    /**
     * Returns the aip.talker.conf.filename system property when it is set, otherwise the relative
     * default path conf/sdk.properties.
     */
    protected String getConfFilename() {
        String fileName = System.getProperty("aip.talker.conf.filename");
        if (fileName == null) {
            fileName = "conf/sdk.properties";
        }
        return fileName;
    }
}
