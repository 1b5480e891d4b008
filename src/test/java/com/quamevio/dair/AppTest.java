/*
 * Base class for the app's Robolectric tests. Before each test it makes a new backend server and
 * writes its two base URLs into system properties. It then resets static fields by reflection and
 * prepares the devices and the host. After each test it stops both. Subclass @Before and @After
 * methods run after this setup and before this teardown.
 */
package com.quamevio.dair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        // Rewritten for every test, because each new server object supplies the URLs.
        System.setProperty("dair.air.url", server.airBaseUrl());
        System.setProperty("dair.java.url", server.javaBaseUrl());
        set(HttpManager.class, "sHttpManager", null);
        set(EventBus.class, "defaultInstance", null);
        set(ActivityTack.class, "tack", null);
        set(MusicDAirData.class, "instance", null);
        set(AromaLampData.class, "instance", null);
        // SPEngine gets a fresh object rather than null; its no-arg constructor is called through
        // reflection with access forced, which works whatever its visibility.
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

    /** A user registered with this phone and password, logged in as the app's login stores it (user info, then its database); the token. */
    protected String signIn(String phone, String password) throws Exception {
        server.addUser(phone, password);
        // A JSON body makes call send a POST; no token is passed yet. If res_data lacks
        // access_token or user_id, get returns null and getAsString throws.
        JsonObject login = call(server.javaBaseUrl() + "login/phone",
                "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}", null).getAsJsonObject("res_data");
        SPEngine.UserInfo user = SPEngine.getSPEngine().getUserInfo();
        user.setAccess_token(login.get("access_token").getAsString());
        user.setUser_id(login.get("user_id").getAsString());
        user.setPhone(phone);
        user.setLogin(true);
        // Runs only after the user id is set; LoginTest finds a database file named from that id.
        MyApplication.appContext.setDatabase();
        return user.getAccess_token();
    }

    /** A request to the backend, a POST when it has a JSON body, else a GET; the whole reply. */
    protected static JsonObject call(String url, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            // Headers must be set before the output or input stream is opened, because opening a
            // stream sends the request.
            c.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            // In HttpURLConnection, setDoOutput turns the default GET into a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // On an HTTP error status, getInputStream throws an IOException, so a refused request
        // fails the caller instead of returning its JSON.
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    protected static void set(Class<?> cls, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, and set with a null target
        // works only on static fields; an instance field throws instead.
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
