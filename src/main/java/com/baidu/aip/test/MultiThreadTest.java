/*
 * Streams two PCM files at the same time to one shared Controller under a single call id, with one
 * UploadThread per file. The thread with role 0 first sends speech_start, then every thread pushes
 * its file as numbered audio blocks. After all threads are joined, main sends speech_end and stops
 * the controller.
 */
package com.baidu.aip.test;

import com.baidu.aip.talker.configuration.Conf;
import com.baidu.aip.talker.facade.Controller;
import com.baidu.aip.talker.facade.download.LogAfterDownloadListener;
import com.baidu.aip.talker.facade.exception.SendException;
import com.baidu.aip.talker.facade.send.AudioData;
import com.baidu.aip.talker.facade.send.Event;
import com.baidu.aip.talker.facade.send.SendData;
import com.baidu.aip.talker.facade.upload.LogBeforeUploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiThreadTest {

    public static void main(String[] args) throws Exception {
        String [] files = {"src/test/resources/pcm/20170701090356297_read.pcm", "src/test/resources/pcm/20170701090356297_write.pcm"};

        Controller controller = new Controller(new LogBeforeUploadListener(), new LogAfterDownloadListener());
        int i = 0;
        // The call id is "DEMO-" plus whole seconds since the epoch. Both threads and the final
        // event share it.
        String callIdPrefix = "DEMO-" + (System.currentTimeMillis() / 1000);
        System.out.print("callIdPrefix is " + callIdPrefix);
        ArrayList<UploadThread> list = new ArrayList<UploadThread>();
        for (String file : files) {
            File wavFile = new File(file);
            if (!wavFile.canRead()) {
                throw new Exception("file cannot read:" + file);
            }

            // The loop index becomes the role id, so the first file is role 0 and the second is
            // role 1.
            UploadThread thread = new UploadThread(controller, wavFile, callIdPrefix, i);
            list.add(thread);
            thread.start();
            i++;
        }

        // Joining first keeps speech_end from going out while audio is still being sent.
        for (UploadThread thread : list) {
            thread.join();
        }

        Event event = new Event();
        event.setName("speech_end");
        event.setCallId(callIdPrefix);
        controller.send(event);
        controller.stop();

        System.out.println("main thread ended");
    }

    static final class UploadThread extends Thread {
        private File file;
        private Controller controller;
        private String callId;
        private int roleId;

        public UploadThread(Controller controller, File file, String callId, int roleId) {
            this.file = file;
            this.controller = controller;
            this.callId = callId;
            this.roleId = roleId;
        }

        @Override
        public final void run() {
            try {
                // Only role 0 opens the call, so speech_start is sent once across both threads.
                if (roleId == 0) {
                    Event startEvent = new Event();
                    startEvent.setName("speech_start");
                    // send overwrites 123 with 222 on all data. Role 2 survives because events
                    // skip the role override.
                    startEvent.setAgentDnId(123);
                    startEvent.setRoleId(2);
                    startEvent.setCompress(Conf.getBoolean("app.upload.internal.compressEnable", false));
                    this.send(startEvent);
                }
                try (FileInputStream in = new FileInputStream(file)) {

                    int audioSeqId = 0;
                    int length;
                    do {
                        try {
                            // The pause comes before every read, including the last read that
                            // finds end of file.
                            Thread.sleep(160);//sleep 160ms
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] bytes = new byte[2560];
                        // read returns -1 at end of file, which ends the loop. A short final read
                        // of, e.g., 1000 bytes is trimmed by copyOf to a 1000-byte block.
                        length = in.read(bytes);
                        if (length > 0) {
                            audioSeqId++;

                            AudioData data = new AudioData();
                            data.setSeqId(audioSeqId);
                            data.setBinary(Arrays.copyOf(bytes, length));
                            data.setEnableLocalProfile(false);

                            this.send(data);
                        }
                    } while (length > 0);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (SendException e) {
                // A SendException from any send leaves the read loop, so the rest of the file is
                // not uploaded.
                e.printStackTrace();
            }
        }

        /**
         * Stamps the call id and agent id on every item. Audio data also gets this thread's role
         * id, while events keep their own.
         */
        private void send(SendData data) throws SendException {
            data.setCallId(this.callId);
            data.setAgentDnId(222);

            if (data instanceof Event) {
                this.controller.send((Event)data);
            } else {
                data.setRoleId(this.roleId);
                this.controller.send(data);
            }
        }
    }
}
