/*
 * Walks the older device screens from the SplashActivity start, with D.Air devices from
 * device.Devices: the guide, the Bluetooth checks, the scan and its help, device selection, the
 * lamp, aroma, timer, water and battery controls, reconnection and the settings. connect() is the
 * shared path: Bluetooth on, the guide seen, one D.Air added and started, then a wait past the
 * scan until the lamp screen or the device list is on top. Each tap or drag is followed by
 * Host.run so screens and device replies settle. The @Before and @After methods reset the
 * last-click time and close all screens and the BLE service, so nothing from one test runs into
 * the next.
 */
package com.quamevio.dair.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamevio.dair.AppTest;
import com.quamevio.dair.DeviceSelectActivity;
import com.quamevio.dair.GuideActivity;
import com.quamevio.dair.LowBatteryActivity;
import com.quamevio.dair.MainActivity;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.RemarkActivity;
import com.quamevio.dair.ScanDeviceActivity;
import com.quamevio.dair.ScanHelpActivity;
import com.quamevio.dair.SettingActivity;
import com.quamevio.dair.activity.ActivityTack;
import com.quamevio.dair.activity.BluetoothOpenActivity;
import com.quamevio.dair.activity.WebActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.service.BluetoothLeService;
import com.quamevio.dair.utils.Tools;
import com.quamevio.dair.view.WatchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import device.DAir;
import device.Devices;
import host.Host;

/** The older screens, from their own start (the top-level SplashActivity), with the D.Air stand-in. */
public class OlderScreensTest extends AppTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private DAir dair;

    /** Closes every screen and the BLE service, so no timer of this test reaches the next one. */
    @After
    public void closeScreens() {
        // ActivityTack holds the app's open screens; they are all finished and the BLE service
        // stopped, and 100 ms of Host.run lets both take effect.
        ActivityTack.getInstanse().finishAll();
        Host.app().stopService(new Intent(Host.app(), BluetoothLeService.class));
        Host.run(100);
    }

    /** Robolectric's clock starts anew for each test; the app's last-touch time must too. */
    @Before
    public void newTouchClock() throws Exception {
        set(Tools.class, "lastClickTime", -500L);
    }

    private static Activity startSplash() {
        Host.start(new Intent().setClassName(Host.app(), "com.quamevio.dair.SplashActivity"));
        // 1500 ms lets the splash hand over; the screen it opened is returned.
        Host.run(1500);
        return Host.top();
    }

    /** Guide seen, Bluetooth on, one D.Air in range: the splash, the 10 s scan, the connection. */
    private Activity connect() {
        // The adapter, the guide version and the device are all set, and Devices started, before
        // the splash begins its scan; 11000 ms covers the 10 s scan plus the connection.
        Devices.setAdapterEnabled(true);
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        dair = Devices.addDAir("D.Air", ADDRESS);
        Devices.start();
        startSplash();
        Host.run(11000);
        return Host.top();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click waits 1500 ms, so the screen it opens is on top when the caller reads
        // Host.top.
        Host.run(1500);
    }

    /** A finger put down on view at (x0,y0), moved in steps to (x1,y1), then lifted. */
    private static void drag(Activity activity, View view, float x0, float y0, float x1, float y1) {
        // Points are given relative to the view and moved into window coordinates, because the
        // events go through the activity and reach whatever view is under them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move waits 50 ms and takes its time from the clock, so the ten moves span about
            // 500 ms; the final 2000 ms lets the device command the drag causes go out.
            Host.run(50);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        Host.run(2000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // First run shows the guide; its last page goes on to the scan.
    @Test
    public void firstRunGuideLeadsToTheScan() {
        Devices.setAdapterEnabled(true);
        Activity guide = startSplash();
        assertEquals(GuideActivity.class, guide.getClass());
        ViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Five guide pages; the go button is pressed on the last, index 4.
        pager.setCurrentItem(4);
        click(guide, R.id.btn_goto);
        assertEquals(ScanDeviceActivity.class, Host.top().getClass());
    }

    @Test
    public void guideBackTwiceExitsAndBluetoothOffAsksToTurnItOn() {
        Devices.setAdapterEnabled(false);
        Activity guide = startSplash();
        // Two backs in a row close the guide and leave nothing on top; the next start, with
        // Bluetooth off, opens BluetoothOpenActivity.
        guide.onBackPressed();
        guide.onBackPressed();
        Host.run(500);
        assertNull(Host.top());

        Activity next = startSplash();
        assertEquals(BluetoothOpenActivity.class, next.getClass());
    }

    @Test
    public void withoutBluetoothTheScanScreenJustCloses() {
        // Without Bluetooth support the scan screen finishes itself within 500 ms.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.start(new Intent(Host.app(), ScanDeviceActivity.class));
        Host.run(500);
        assertNull(Host.top());
    }

    // One D.Air found, BluetoothLeService connects, the lamp screen opens for it.
    @Test
    public void oneDAirIsConnectedAndOpensTheLampScreen() {
        Activity main = connect();
        assertEquals(MainActivity.class, main.getClass());
        // The lamp screen gets the device's name and address as intent extras under these keys.
        assertEquals("D.Air", main.getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_NAME"));
        assertEquals(ADDRESS, main.getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS"));
        assertTrue(dair.isConnected());
    }

    @Test
    public void severalDevicesArePickedFromTheList() {
        // With connect's D.Air there are three devices in range, yet the list shows 2; after the
        // title button's rescan, which the 9000 ms wait covers, the device added later makes 3.
        Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:03");
        Devices.addDAir("Speaker", "AA:BB:CC:DD:EE:04");
        Activity select = connect();
        assertEquals(DeviceSelectActivity.class, select.getClass());
        ListView list = select.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        Devices.addDAir("DAir", "AA:BB:CC:DD:EE:05");
        click(select, R.id.titlebar_ibtn_right);
        Host.run(9000);
        assertEquals(3, list.getAdapter().getCount());
        // Rows in the order the devices answered: EE:03 first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.run(2000);
        assertEquals(MainActivity.class, Host.top().getClass());
        assertEquals("AA:BB:CC:DD:EE:03", Host.top().getIntent().getStringExtra("com.quamevio.aromalamp.EXTRA_ADDRESS"));
    }

    @Test
    public void threeFailedScansOpenTheHelp() {
        Devices.setAdapterEnabled(true);
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        Activity scan = startSplash();
        // Each scan takes 10 s; after the third without a device the help screen opens.
        Host.run(10000);
        click(scan, R.id.btn_scan);
        Host.run(10000);
        click(scan, R.id.btn_scan);
        Host.run(10000);
        Activity help = Host.top();
        assertEquals(ScanHelpActivity.class, help.getClass());

        click(help, R.id.btn_feedback);
        assertEquals(WebActivity.class, Host.top().getClass());
        // Closing the feedback page returns to help, whose scan button goes back to the same scan
        // screen instance, already searching again.
        Host.top().finish();
        Host.run(500);
        click(help, R.id.btn_scan);
        assertEquals(scan, Host.top());
        assertEquals("正在搜索D.Air", text(scan, R.id.tv_state));
    }

    // The lamp screen switches the lamp and picks a preset scene on the device.
    @Test
    public void lampScreenSwitchesTheLampAndPicksAScene() {
        Activity main = connect();
        click(main, R.id.iv_open_lamp);
        assertTrue(dair.isLampOn());
        click(main, R.id.iv_lamp_sun);
        Host.run(1000);
        // The sun scene sends this colour to the device and names its mode on the screen.
        assertEquals(0xFFA500, dair.getColor());
        assertEquals("当前属阳光模式", text(main, R.id.tv_qingjing_name));
        click(main, R.id.tv_guandeng);
        assertFalse(dair.isLampOn());
    }

    @Test
    public void customColourFollowsAHorizontalDrag() {
        Activity main = connect();
        click(main, R.id.iv_open_lamp);
        click(main, R.id.iv_lamp_zidingyi);
        Host.run(2000);
        // The colour before the drag is kept so the check only needs the drag to change it, not to
        // reach a given value.
        int before = dair.getColor();
        assertEquals("当前属自定义模式", text(main, R.id.tv_qingjing_name));
        View lamp = main.findViewById(R.id.ll_style_show_lamp_main);
        // Across the free space between the scene name and the scene icons.
        View free = ((ViewGroup) lamp).getChildAt(1);
        // The drag runs at the vertical middle of the lamp's second child, from 20 px in on the
        // left to 20 px in on the right.
        float y = free.getTop() + free.getHeight() / 2f;
        drag(main, lamp, 20, y, lamp.getWidth() - 20, y);
        assertNotEquals(before, dair.getColor());
        assertEquals("当前属自定义模式", text(main, R.id.tv_qingjing_name));
    }

    @Test
    public void aromaTimerWaterAndLowBattery() throws Exception {
        Activity main = connect();
        click(main, R.id.iv_open_aroma);
        assertTrue(dair.isMistOn());
        View watch = main.findViewById(R.id.watch_view);
        // Drawn as the system draws the screen: the dial takes its centre from its first drawing.
        Host.screenshot(main, new java.io.File("/dev/null"));
        // The centre comes from the size measured after drawing; the drag below runs from a
        // quarter of the width above the centre to a quarter below, starting 1 px right of the
        // top.
        float cx = watch.getWidth() / 2f;
        float cy = watch.getHeight() / 2f;
        // The dial shows the time left (3 h, or 2 h 59 min once a second has gone); its hand turned
        // from 12 to 6 o'clock keeps the hour: 3 h 30 min or 2 h 30 min.
        int hours = ((WatchView) watch).getSeconds() / 3600;
        drag(main, watch, cx + 1, cy - cx / 2, cx, cy + cx / 2);
        // With 3 h left, hours = 3 and 3·60 + 30 = 210 minutes; with 2 h 59 min left, hours = 2
        // and 150.
        assertEquals(hours * 60 + 30, dair.getTimerMinutes());

        // Once the device reports no water, within 3 s the mist is off and both the warning text
        // and the missing-water icon show.
        dair.setWater(false);
        Host.run(3000);
        assertFalse(dair.isMistOn());
        assertTrue(Host.texts(main).contains("水量不足，请加水"));
        ImageView water = main.findViewById(R.id.iv_watter);
        assertEquals(R.drawable.icon_state_queshui, shadowOf(water.getDrawable()).getCreatedFromResId());

        // Battery set to 10 opens the low-battery screen; its button returns to the very same lamp
        // screen.
        dair.setBattery(10, false);
        Host.run(2000);
        Activity low = Host.top();
        assertEquals(LowBatteryActivity.class, low.getClass());
        click(low, R.id.tv_low_battery);
        assertEquals(main, Host.top());
    }

    @Test
    public void lostDeviceIsReconnectedElseTheScanShowsTheLoss() {
        Activity main = connect();
        // The device stays powered, so within 3 s the link is back without the lamp screen being
        // left.
        dair.dropConnections();
        Host.run(3000);
        assertEquals(main, Host.top());
        assertTrue(dair.isConnected());

        // With the device off no reconnection succeeds: after 8 s the scan screen opens with state
        // extra 2 and the lost-connection text.
        dair.setPowered(false);
        Host.run(8000);
        Activity scan = Host.top();
        assertEquals(ScanDeviceActivity.class, scan.getClass());
        assertEquals(2, scan.getIntent().getIntExtra("state", 0));
        assertEquals("失去与D.Air的连接", text(scan, R.id.tv_state));
    }

    // The settings name the device through the remark screen.
    @Test
    public void remarkNamesTheDeviceInTheSettings() {
        Activity main = connect();
        click(main, R.id.iv_set);
        Activity settings = Host.top();
        assertEquals(SettingActivity.class, settings.getClass());
        // With no remark yet, the settings show the device's name.
        assertEquals("D.Air", text(settings, R.id.tv_remark));
        click(settings, R.id.rl_remark);
        Activity remark = Host.top();
        assertEquals(RemarkActivity.class, remark.getClass());
        ((TextView) remark.findViewById(R.id.et_remark)).setText("Bedroom");
        ((com.quamevio.dair.view.TextTitleBar) remark.findViewById(R.id.titlebar)).getTv_right().performClick();
        Host.run(1000);
        assertEquals(settings, Host.top());
        assertEquals("Bedroom", text(settings, R.id.tv_remark));
        // The remark is stored with the device's address as its key.
        assertEquals("Bedroom", SPEngine.getSPEngine().getValue(ADDRESS));
    }

    @Test
    public void settingsResetAndDisconnect() {
        Activity main = connect();
        click(main, R.id.iv_set);
        Activity settings = Host.top();
        // 30 is stored first so the reset visibly brings the aroma time back to 180.
        SPEngine.getSPEngine().setAromaMinute(30);
        click(settings, R.id.tv_reset);
        assertEquals(180, SPEngine.getSPEngine().getAromaMinute());

        click(settings, R.id.tv_about);
        assertEquals("com.quamevio.dair.activity.AboutActivity", Host.top().getClass().getName());
        Host.top().finish();
        Host.run(500);
        click(settings, R.id.tv_wenti);
        assertEquals(WebActivity.class, Host.top().getClass());
        Host.top().finish();
        Host.run(500);

        click(settings, R.id.tv_disconnect_bluetooth);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming with the dialog's right button disconnects; the scan screen then shows the
        // lost-connection text and the device is no longer connected.
        dialog.findViewById(R.id.btn_choose_right).performClick();
        Host.run(1500);
        Activity scan = Host.top();
        assertEquals(ScanDeviceActivity.class, scan.getClass());
        assertEquals("失去与D.Air的连接", text(scan, R.id.tv_state));
        assertFalse(dair.isConnected());
    }
}
