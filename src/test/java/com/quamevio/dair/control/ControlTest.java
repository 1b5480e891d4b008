/*
 * Drives NewMainActivity's lamp, mist, music, download and exit paths from the home screen, with a
 * device added through Devices, and checks both what the screen shows and what the device object
 * records. Each test adds a device under a name, hands that same name to home, taps through the
 * views, and advances Host's clock with Host.run so that delayed and asynchronous work has
 * finished before it asserts. The device-side setters, such as setLampOn, setWater and
 * dropConnections, change state from the other end, so the tests can check that the screen
 * follows. timerThreads lets a test require that the screen stops every timer it started.
 */
package com.quamevio.dair.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.activity.PlayService;
import com.quamevio.dair.dao.DownInfo;
import com.quamevio.dair.dialog.BottomListDialog;
import com.quamevio.dair.net.download.DownLoadFactory;
import com.quamevio.dair.net.download.DownLoadInfo;
import com.quamevio.dair.net.download.DownLoadState;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.view.WatchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import device.DAir;
import device.DAirPro;
import device.Devices;
import host.Host;

/** NewMainActivity's controls, each opened by HomeActivity's buttons with the stand-in device connected. */
public class ControlTest extends ControlBase {

    @Test
    public void lampScenesCustomColourAndOff() {
        // home must get the same name the device was added under, or there is no device to open
        // the controls for.
        DAir air = Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        // openLamp hands back the activity it opened. Opening the lamp control alone switches the
        // lamp on, with no separate tap.
        assertTrue(openLamp() instanceof NewMainActivity);
        assertTrue(air.isLampOn());
        assertTrue(shown(R.id.rl_light));

        // Scene 1 gives the fixed colour asserted next. Scene 2 is the custom scene, whose colour
        // comes from the drag below. Scene 0 turns automatic colour on.
        tapScene(1);
        assertEquals(0xffb300, air.getColor());
        tapScene(2);
        // A slow drag across the colour: the lamp takes the hue the screen shows.
        View custom = Host.top().findViewById(R.id.custom_bg);
        drag(custom, 20, 300, 300, 1500);
        // The background is masked with 0xffffff to drop its alpha byte, because the device colour
        // is compared as 24-bit RGB.
        int shownColour = ((ColorDrawable) custom.getBackground()).getColor() & 0xffffff;
        // This check proves the drag really changed the colour, so the equality that follows can't
        // pass just by keeping scene 1's colour.
        assertNotEquals(0xffb300, shownColour);
        assertEquals(shownColour, air.getColor());
        tapScene(0);
        assertTrue(air.isAutoColor());

        // Switching the light off swaps the lamp panel for rl_baijian.
        tap(R.id.tv_offLight);
        assertFalse(air.isLampOn());
        assertTrue(shown(R.id.rl_baijian));
    }

    @Test
    public void mistTimerModeAndWater() {
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", "AA:BB:CC:DD:EE:02");
        home("D.Air Pro BLE");
        // The lamp on first, showing scene 4.
        tap(R.id.iv_kaideng);
        // iv_finish closes the lamp screen and returns to home, so the mist control is opened from
        // home with the lamp still on.
        tap(R.id.iv_finish);
        tap(R.id.iv_kaiwuhua);
        assertTrue(pro.isMistOn());
        assertTrue(shown(R.id.rl_wuhua));

        WatchView timer = Host.top().findViewById(R.id.watch_wuhua_timer);
        // Host.run lets the 15-minute setting reach the device and lets the dial start ticking. 15
        // minutes is 900 seconds, so after about 2 s the dial must read strictly between 890 and
        // 900. It has started counting down but has not run far.
        setDial(timer, 15);
        Host.run(2000);
        assertEquals(15, pro.getTimerMinutes());
        // The dial counts the 15 minutes down.
        assertTrue(timer.getSeconds() > 890 && timer.getSeconds() < 900);

        View modes = Host.top().findViewById(R.id.switchStateView);
        // A drag at the right edge of switchStateView picks the last mode, which the device
        // records as 4.
        drag(modes, modes.getWidth() - 1, modes.getWidth() - 1, 1);
        assertEquals(4, pro.getMistMode());

        // Water taken away on the device side makes the screen show rl_water_less within 3 s and
        // hide the custom colour layer.
        pro.setWater(false);
        Host.run(3000);
        assertTrue(shown(R.id.rl_water_less));
        assertFalse(shown(R.id.rl_custom));
        // The water comes back before tv_less_to_wuhua is tapped. Going back to the mist panel
        // leaves the device in mode 1, not the 4 picked earlier.
        pro.setWater(true);
        tap(R.id.tv_less_to_wuhua);
        Host.run(1500);
        assertTrue(shown(R.id.rl_wuhua));
        assertEquals(1, pro.getMistMode());
    }

    @Test
    public void screenFollowsTheLampSwitchedOnTheDevice() {
        DAir air = Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        tap(R.id.iv_kaideng);
        Host.run(2000);
        // The lamp changes on the device, not through the screen. Host.run(3000) gives the screen
        // time to notice and switch panels each way.
        air.setLampOn(false);
        Host.run(3000);
        assertTrue(shown(R.id.rl_baijian));
        air.setLampOn(true);
        Host.run(3000);
        assertTrue(shown(R.id.rl_light));
    }

    /** A Pro reset in the settings (a home screen opened from the music screen's login) shows on the screen below. */
    @Test
    public void screenFollowsAProReset() {
        Devices.addDAirPro("D.Air Pro BLE", "AA:BB:CC:DD:EE:02");
        home("D.Air Pro BLE");
        // The lamp screen is kept so that, after the taps through music, login and settings, its
        // label can be read on the screen that lies below them.
        Activity screen = tap(R.id.iv_kaideng);
        tap(R.id.iv_kaimusic);
        tap(R.id.iv_music_download);
        tap(R.id.tv_go);
        tap(R.id.iv_set);
        tap(R.id.tv_defaultSet);
        // The dialog's right button carries out the reset. Host.run then gives the lamp screen
        // time to redraw its state label.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_right).performClick();
        Host.run(1500);
        assertEquals("当前灯光 · 自选", ((TextView) screen.findViewById(R.id.tv_current_state)).getText().toString());
    }

    @Test
    public void musicPlaysPausesSwipesAndPlaysACollectedAlbum() throws Exception {
        // The login with a collected album comes first, so the music screen opens with tracks and
        // the collections list has an album to tap.
        logInWithACollectedAlbum();
        // The lamp is already on when home opens, so the music screen shows the lamp's scene
        // behind it.
        Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01").setLampOn(true);
        home("D.Air");
        NewMainActivity screen = (NewMainActivity) tap(R.id.iv_kaimusic);
        PlayService player = screen.playService;
        ViewPager pages = screen.findViewById(R.id.vp_music);
        assertTrue(player.isPlaying());
        assertEquals("溪流·1", title(pages));
        // The lamp shows scene 4: its blurred frame is the background, no colour layer over it.
        assertTrue(shown(R.id.iv_qjGif));
        assertFalse(shown(R.id.rl_custom));

        // The play button on the shown page pauses playback. A swipe to the next page both changes
        // the track and starts playing again.
        shownPage(pages).findViewById(R.id.iv_music_play).performClick();
        assertFalse(player.isPlaying());
        swipeToNext(pages);
        assertEquals("溪流·2", title(pages));
        assertTrue(player.isPlaying());

        ViewPager lists = openCollections();
        // Row 1 of the collections list swaps in that album from its first track, at position 0.
        // Two swipes then reach position 2, which is 松风·3.
        tapRow(shownPage(lists).findViewById(R.id.recycleView), 1);
        assertEquals("松风·1", title(pages));
        assertEquals(0, player.getCurrentPosition());
        swipeToNext(pages);
        swipeToNext(pages);
        assertEquals("松风·3", title(pages));
        assertEquals(2, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    /** The list's track page, shown again after the collections, still plays a tapped track; the closed list lets go of its pager. */
    @Test
    public void trackTappedAfterTheCollectionsPlays() throws Exception {
        NewMainActivity screen = musicWithACollectedAlbum();
        ViewPager lists = openCollections();
        // iv_back on the collections page returns the same pager to its track page. So the row
        // tapped next is track 1 of the playing album, not an album row.
        shownPage(lists).findViewById(R.id.iv_back).performClick();
        Host.run(1000);
        tapRow(shownPage(lists).findViewById(R.id.recycleView), 1);
        assertEquals(1, screen.playService.getCurrentPosition());
        assertEquals("溪流·2", title(screen.findViewById(R.id.vp_music)));
        assertNull(BottomListDialog.mBottomVp);
    }

    @Test
    public void downloadTheCurrentTrack() throws Exception {
        musicWithACollectedAlbum();
        // The DownInfo row is written at the tap, before any wait. The download itself finishes
        // during the Host.run that follows.
        tap(R.id.iv_music_download);
        List<DownInfo> rows = MyApplication.appContext.getDaoSession().getDownInfoDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals("溪流·1", rows.get(0).getMusic_name());
        Host.run(3000);
        // The state is asked for with a newly built DownLoadInfo from the stored url and name. So
        // the manager must work the state out from those values, not from the object that started
        // the download.
        DownLoadInfo track = DownLoadInfo.newBuilder(rows.get(0).getMusic_url()).name("溪流·1").build();
        assertEquals(DownLoadState.STATE_DOWNLOADED, DownLoadFactory.getDownLoadManager().getDownLoadState(track));
        ImageView icon = Host.top().findViewById(R.id.iv_music_download);
        assertEquals(R.mipmap.icon_yinyuebofang_xiazaifinish, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** After the download list is picked, the download button takes the track that plays, not one of the album before. */
    @Test
    public void downloadAfterPickingTheDownloadList() throws Exception {
        NewMainActivity screen = musicWithACollectedAlbum();
        // The swipe makes 溪流·2 the playing track, so it is the one downloaded. After that the
        // download list holds only this track.
        swipeToNext(screen.findViewById(R.id.vp_music));
        tap(R.id.iv_music_download);
        Host.run(3000);
        ViewPager lists = openCollections();
        RecyclerView rows = shownPage(lists).findViewById(R.id.recycleView);
        // The header row: the downloads, now only 溪流·2.
        ((ViewGroup) rows.findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performClick();
        Host.run(1500);
        assertEquals("溪流·2", title(screen.findViewById(R.id.vp_music)));
        // This second download tap must act on the track now playing, which is already downloaded,
        // so the table still holds exactly one row.
        tap(R.id.iv_music_download);
        List<DownInfo> downloads = MyApplication.appContext.getDaoSession().getDownInfoDao().loadAll();
        assertEquals(1, downloads.size());
        assertEquals("溪流·2", downloads.get(0).getMusic_name());
    }

    @Test
    public void backAndLostConnectionLeaveForHome() {
        DAir air = Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        // The Timer threads are counted before the screen opens, so timers that were already
        // running cancel out of the later comparison.
        int timers = timerThreads();
        Activity screen = tap(R.id.iv_kaideng);
        tap(R.id.iv_finish);
        assertTrue(screen.isDestroyed());
        // Finishing the screen sets slide_out_from_bottom as its exit transition, which
        // Robolectric records on the activity's shadow.
        assertEquals(R.anim.slide_out_from_bottom, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        assertTrue(Host.top() instanceof HomeActivity);
        // Nothing the screen started keeps running.
        assertEquals(timers, timerThreads());

        screen = tap(R.id.iv_kaiwuhua);
        // Dropping the device's connections must close the open mist screen within 1.5 s and put
        // appType back to 0.
        air.dropConnections();
        Host.run(1500);
        assertTrue(screen.isDestroyed());
        assertTrue(Host.top() instanceof HomeActivity);
        assertEquals(0, MyApplication.appContext.appType);
    }

    /**
     * Counts live threads named with the "Timer-" prefix, which java.util.Timer gives its thread
     * by default. The count is a snapshot, so it is only meaningful when compared with an earlier
     * one.
     */
    static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && t.isAlive()) {
                n++;
            }
        }
        return n;
    }
}
