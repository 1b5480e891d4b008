package com.quamevio.dair;

import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.data.AromaLampData;
import com.quamevio.dair.data.MusicDAirData;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.net.HttpManager;
import com.quamevio.dair.net.download.DownLoadFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import device.Devices;
import host.Host;
import server.BackendServer;

/**
 * What each app test starts from: the backend replacement on 127.0.0.1 with the app pointed at
 * it, the host's part (Host.prepare), no stand-in device, and the app's singletons made anew for
 * the new Application that Robolectric creates for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;

    @Before
    public void startApp() throws Exception {
        server = new BackendServer(0);
        System.setProperty("dair.air.url", server.airBaseUrl());
        System.setProperty("dair.java.url", server.javaBaseUrl());
        set(HttpManager.class, "sHttpManager", null);
        set(EventBus.class, "defaultInstance", null);
        set(ActivityTack.class, "tack", null);
        set(MusicDAirData.class, "instance", null);
        set(AromaLampData.class, "instance", null);
        Constructor<SPEngine> spEngine = SPEngine.class.getDeclaredConstructor();
        spEngine.setAccessible(true);
        set(SPEngine.class, "spEngine", spEngine.newInstance());
        Devices.reset();
        Host.prepare();
    }

    @After
    public void stopApp() throws Exception {
        Devices.stop();
        server.stop();
        // Cleared after the test, not before: the next test's Application makes a new one in
        // onCreate and hands it its observer there.
        set(DownLoadFactory.class, "sDownLoadManager", null);
    }

    protected static void set(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
