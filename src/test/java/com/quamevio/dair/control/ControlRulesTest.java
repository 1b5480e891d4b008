/*
 * Checks, through the home and music screens and a device from Devices, the rules the controls
 * keep. Pro commands carry the wanted state, a scene colour is scaled by the brightness, and the
 * play mode picks the next track. A destroyed PlayService stops playing and ends its status
 * executor, and the sleep timer pauses the music when it runs out. Each test builds its own device
 * and screen through ControlBase's helpers.
 */
package com.quamevio.dair.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.activity.PlayService;
import com.quamevio.dair.entity.AlbumDetailEntity;
import com.quamevio.dair.view.WatchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import device.DAir;
import device.DAirPro;
import device.Devices;
import host.Host;

/** The rules NewMainActivity's controls rest on. */
public class ControlRulesTest extends ControlBase {

    /** D.Air commands toggle, so they go out only when the device differs from what is wanted. */
    @Test
    public void airTogglesAreSentOnlyWhenTheDeviceDiffers() {
        DAir air = Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        // The lamp button opens the lamp screen and iv_finish goes back to home, so each button
        // below is pressed from the home screen.
        tap(R.id.iv_kaideng);
        tap(R.id.iv_finish);
        tap(R.id.iv_kaiwuhua);
        assertTrue(air.isMistOn());
        // The lamp is on already: the lamp button leaves it on.
        tap(R.id.iv_kaideng);
        assertTrue(air.isLampOn());
        // The mist is on already: opening the mist screen again leaves it on.
        tap(R.id.iv_finish);
        tap(R.id.iv_kaiwuhua);
        assertTrue(air.isMistOn());
        assertTrue(shown(R.id.rl_wuhua));
    }

    /** Pro commands carry the wanted state. */
    @Test
    public void proCommandsCarryTheState() {
        DAirPro pro = Devices.addDAirPro("D.Air Pro BLE", "AA:BB:CC:DD:EE:02");
        home("D.Air Pro BLE");
        openLamp();
        assertTrue(pro.isLampOn());
        tapScene(0);
        assertTrue(pro.isAutoColor());
        tap(R.id.tv_offLight);
        assertFalse(pro.isLampOn());
        tap(R.id.iv_kaideng);
        assertTrue(pro.isLampOn());
        tap(R.id.iv_kaiwuhua);
        // The mist mode goes out as a value: 1 after opening the mist screen, 0 after closing it.
        assertEquals(1, pro.getMistMode());
        tap(R.id.tv_closeWuhua);
        assertEquals(0, pro.getMistMode());
    }

    @Test
    public void sceneColourIsScaledByTheBrightness() {
        DAir air = Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        openLamp();
        tapScene(1);
        assertEquals(0xffb300, air.getColor());
        Host.run(1500);

        tap(R.id.tv_brigth);
        SeekBar slider = ShadowDialog.getLatestDialog().findViewById(R.id.sb_brightness);
        // The middle of the slider's track, inside its padding, which sets half brightness.
        float half = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
        drag(slider, half, half, slider.getHeight() / 2f);
        Host.run(1000);
        // Each channel of 0xffb300 is halved, with .5 rounded up: 0xff (255) gives 0x80 (128),
        // 0xb3 (179) gives 0x5a (90), and 0x00 stays 0.
        assertEquals(0x805a00, air.getColor());

        ShadowDialog.getLatestDialog().dismiss();
        tapScene(3);
        assertEquals(0x265828, air.getColor());
    }

    @Test
    public void playModeDecidesWhatFollowsATrack() {
        Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        NewMainActivity screen = (NewMainActivity) tap(R.id.iv_kaimusic);
        PlayService player = screen.playService;
        ViewPager pages = screen.findViewById(R.id.vp_music);
        // Sequential (10003) at first: the 2 s track is followed by the next (3 s).
        Host.run(1000);
        // tap waited 1.5 s and this run adds 1 s, 2.5 s in all, past the end of the 2 s first
        // track.
        assertEquals(1, player.getCurrentPosition());
        assertEquals("溪流·2", title(pages));
        // Random (10004), then single (10002): when it ends the 3 s track starts again.
        screen.findViewById(R.id.iv_music_cycle).performClick();
        screen.findViewById(R.id.iv_music_cycle).performClick();
        // Two presses go from sequential through random to single. 3.5 s runs past the end of the
        // 3 s second track, which plays again at position 1.
        Host.run(3500);
        assertEquals(1, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        // Sequential again: the last track is followed by the first.
        screen.findViewById(R.id.iv_music_cycle).performClick();
        // One more press gives sequential; position 1 is the last track, so the list holds two,
        // and the first follows it.
        Host.run(2500);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("溪流·1", title(pages));
    }

    /** A destroyed music service leaves nothing playing and ends its status thread. */
    @Test
    public void destroyedPlayerStopsAndEndsItsThread() throws Exception {
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();
        AlbumDetailEntity.MusicListBean track = new AlbumDetailEntity.MusicListBean();
        track.url = server.baseUrl() + "media/tone_1.wav";
        // A one-track list served by the test server, enough for play to start.
        service.get().setData(Collections.singletonList(track));
        service.get().play(0);
        Host.run(500);
        assertTrue(service.get().isPlaying());
        // The status loop's executor, read before onDestroy lets it go.
        Field executor = PlayService.class.getDeclaredField("es");
        executor.setAccessible(true);
        ExecutorService statusLoop = (ExecutorService) executor.get(service.get());
        service.destroy();
        Host.run(1000);
        assertFalse(service.get().isPlaying());
        // isTerminated holds only once the executor was shut down and its loop returned, within
        // the 1 s run.
        assertTrue(statusLoop.isTerminated());
    }

    @Test
    public void sleepTimerEndPausesTheMusic() {
        Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        NewMainActivity screen = (NewMainActivity) tap(R.id.iv_kaimusic);
        PlayService player = screen.playService;
        tap(R.id.iv_music_timeing);
        WatchView dial = screen.findViewById(R.id.music_watch_view);
        // Minute 1 sets a 60 s timer on the dial.
        setDial(dial, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        Host.run(500);
        // 58 s of looper time plus 0.5 s falls short of 60 s, so the music still plays; 3 s more
        // passes the end.
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.run(500);
        assertFalse(player.isPlaying());
        // The dial has counted down to 0, and the shown page's play button shows the icon_bofang
        // drawable.
        assertEquals(0, dial.getSeconds());
        ImageView play = shownPage(screen.findViewById(R.id.vp_music)).findViewById(R.id.iv_music_play);
        assertEquals(R.mipmap.icon_bofang, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}
