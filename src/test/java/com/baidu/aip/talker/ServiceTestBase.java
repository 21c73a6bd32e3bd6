/*
 * Base for tests that run a real Controller against SpeechServiceStub. The service starts once per
 * class, with the same key and secret that props writes. Each test builds its controller through
 * start, which passes the shared RecordingListener as both callbacks. The controller is stopped
 * after every test. await polls a condition, and field reads private SDK state by reflection.
 */
package com.baidu.aip.talker;

import static org.junit.Assert.fail;

import com.baidu.aip.talker.facade.Controller;
import com.baidu.aip.talker.facade.exception.InitException;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.SpeechServiceStub;

/** Runs the SDK against the stand-in speech service, started in-process on a free port. */
public abstract class ServiceTestBase {

    protected static SpeechServiceStub service;
    protected final RecordingListener listener = new RecordingListener();
    protected Controller controller;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the server bind any free port. props reads the bound port back through
        // getPort, so it works only after this has run.
        service = new SpeechServiceStub(0, "test-key", "test-secret");
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @After
    public void stopController() {
        // Null when a test never started a controller, or set it to null after stopping it itself.
        if (controller != null) {
            controller.stop();
        }
    }

    protected static Properties props(String... overrides) {
        String base = "http://127.0.0.1:" + service.getPort();
        Properties props = new Properties();
        props.setProperty("app.machineName", "test-machine");
        props.setProperty("app.appKey", "test-key");
        props.setProperty("app.appSecret", "test-secret");
        props.setProperty("app.scope", "test");
        props.setProperty("app.stat.enable", "true");
        props.setProperty("app.threads.sleepMSonError", "100");
        props.setProperty("token.http.server.url", base + "/oauth/token");
        props.setProperty("service.http.server.url", base + "/speech");
        props.setProperty("upload.threadNum", "1");
        props.setProperty("upload.maxThreadNum", "2");
        props.setProperty("compress.threadNum", "1");
        props.setProperty("send.blockingQueue.size", "100");
        props.setProperty("http.upload.requestDurationInSeconds", "60");
        // overrides are key, value pairs applied after the defaults, so they win; for example
        // ("upload.threadNum", "3") replaces "1". An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < overrides.length; i += 2) {
            props.setProperty(overrides[i], overrides[i + 1]);
        }
        return props;
    }

    protected void start(String... overrides) throws InitException {
        controller = new Controller(listener, listener, props(overrides));
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** reads a field the SDK keeps to itself, such as ControllerImpl's uploader or scheduler */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) throws ReflectiveOperationException {
        // Walks up from the runtime class, so a field declared in a superclass of the controller's
        // implementation is found too; the first class declaring the name wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
