package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import device.Devices;
import server.BackendServer;

/**
 * The app's start here (README): the backend replacement on 127.0.0.1, then, under Robolectric,
 * the launcher activity that the manifest names, through the Application class it names, with the
 * stand-in devices ("D.Air", "D.Air Pro BLE") in range. The app runs for -Drun.millis (default
 * 5000), then the screen it reached is printed (activity, visible texts) and drawn to
 * target/screen.png. -Dbluetooth=off starts with the Bluetooth adapter off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(0);
        System.setProperty("dair.air.url", server.airBaseUrl());
        System.setProperty("dair.java.url", server.javaBaseUrl());
        try {
            Host.prepare();
            Devices.reset();
            Devices.setAdapterEnabled(!"off".equals(System.getProperty("bluetooth")));
            Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
            Devices.addDAirPro("D.Air Pro BLE", "AA:BB:CC:DD:EE:02");
            Devices.start();
            Host.startLauncher();
            // The app runs only for run.millis, on the simulated clock and in real time, and is
            // then read and left as it is, with no pause or destroy, unlike a device, where it
            // runs until the user leaves it.
            Host.run(Long.getLong("run.millis", 5000));
            Activity top = Host.top();
            System.out.println("== screen: " + (top == null ? "(none: the app finished)" : top.getClass().getName()));
            if (top != null) {
                for (String text : Host.texts(top)) {
                    System.out.println("   " + text);
                }
                File png = new File("target/screen.png");
                Host.screenshot(top, png);
                System.out.println("== drawn to " + png.getPath());
            }
        } finally {
            Devices.stop();
            server.stop();
        }
    }
}
