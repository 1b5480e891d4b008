/*
 * Runs downloads through the screens the app starts them from: the album detail, the collections
 * rows, the player and the downloads list, signed in against the stub server. Screens are opened
 * by starting activities through Host, and fragments are found on the top activity. runUntil waits
 * by advancing Host's clock. saved and tmp build the cache-dir paths of a track's finished and
 * partial files, and served reads the source bytes from stubs/server/media. So a finished download
 * can be compared byte for byte, and the DAO counts check the database rows.
 */
package com.quamevio.dair.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.greendao.gen.DownInfoDao;
import com.quamevio.dair.AppTest;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.collect.AlbumDetailFragment;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.collect.CollectFragment;
import com.quamevio.dair.ui.collect.DownloadFragment;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.utils.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * The downloads, each from the screen the app opens it on, against stubs/server. Under
 * Robolectric external storage is not mounted, so DownLoadUtils puts both the finished
 * "<name>.mp3" and the "<md5 of name>.tmp" in the app's cache dir.
 */
public class DownloadsTest extends AppTest {

    private String signIn() throws Exception {
        // Signs in with fixed test credentials. The string it returns is what call takes as its
        // last argument.
        return signIn("13800000001", "pw123456");
    }

    /** Home, then a tap on the first album (溪流: 16044 and 24044 bytes). */
    private AlbumDetailFragment openAlbum() {
        Host.start(new Intent(Host.app(), HomeActivity.class));
        // Home gets 2 s to load its album list before the first row is tapped.
        Host.run(2000);
        ((RecyclerView) Host.top().findViewById(R.id.musicRecycleView)).getChildAt(0).performClick();
        Host.run(1000);
        return fragment(AlbumDetailFragment.class);
    }

    /** The collections screen turned to its downloads page: the rows. */
    private RecyclerView openDownloads() {
        Host.start(new Intent(Host.app(), CollectActivity.class));
        Host.top().findViewById(R.id.tv_title_download).performClick();
        Host.run(500);
        return fragment(DownloadFragment.class).getView().findViewById(R.id.recycleView);
    }

    /**
     * Scans the top activity's support fragments and returns the first one of the given class. A
     * fragment that isn't shown fails the test with the class name. The top activity must be a
     * FragmentActivity, or the cast throws.
     */
    private static <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : ((FragmentActivity) Host.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls + " not shown");
    }

    /**
     * Checks the condition before each 100 ms step, so it returns at once if the condition already
     * holds. After 150 steps, which is 15 s of Host time, the final assert fails. The method is
     * package-private static so that DownloadRulesTest can reuse it.
     */
    static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Host.run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(RecyclerView rows, int row, int id) {
        // row is a child index among the views laid out, not an adapter position.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static DownInfoDao dao() {
        return MyApplication.appContext.getDaoSession().getDownInfoDao();
    }

    static File saved(String name) {
        return new File(Host.app().getCacheDir(), name + ".mp3");
    }

    static File tmp(String name) {
        // The partial file is named by the MD5 of the track name, so the same name always maps to
        // the same .tmp, and that is how a resumed task finds its earlier bytes.
        return new File(Host.app().getCacheDir(), Tools.getMD5(name) + ".tmp");
    }

    static byte[] served(String file) throws Exception {
        // The path is relative, so it resolves against the working directory, which must hold
        // stubs/server/media.
        return Files.readAllBytes(new File("stubs/server/media", file).toPath());
    }

    @Test
    public void albumDetailDownloadsOneTrackThenTheWholeAlbum() throws Exception {
        signIn();
        AlbumDetailFragment album = openAlbum();
        ((RecyclerView) album.getView().findViewById(R.id.recycleView)).getChildAt(0).findViewById(R.id.iv_download_state).performClick();
        runUntil(() -> saved("溪流·1").exists());
        assertEquals(1, dao().count());
        album.getView().findViewById(R.id.tv_download).performClick();
        runUntil(() -> saved("溪流·2").exists());
        // The 300 ms after the file appears lets the DAO row and the button label catch up.
        Host.run(300);
        assertEquals(2, dao().count());
        assertEquals(16044, saved("溪流·1").length());
        assertEquals(24044, saved("溪流·2").length());
        assertEquals("已下载", ((TextView) album.getView().findViewById(R.id.tv_download)).getText().toString());
    }

    @Test
    public void collectionsRowDownloadsTheWholeAlbum() throws Exception {
        // Album 102 is collected on the server before the collections screen opens, so it is the
        // first row there.
        call(server.airBaseUrl() + "add_album_collect?album_id=102", null, signIn());
        Host.start(new Intent(Host.app(), CollectActivity.class));
        Host.run(1000);
        RecyclerView albums = fragment(CollectFragment.class).getView().findViewById(R.id.recycleView);
        albums.getChildAt(0).findViewById(R.id.tv_download).performClick();
        runUntil(() -> saved("松风·1").exists() && saved("松风·2").exists() && saved("松风·3").exists());
        assertEquals(3, dao().count());
        assertEquals(24044, saved("松风·1").length());
        assertEquals(32044, saved("松风·2").length());
        assertEquals(40044, saved("松风·3").length());
    }

    @Test
    public void playerDownloadsTheTrackShown() throws Exception {
        signIn();
        ((RecyclerView) openAlbum().getView().findViewById(R.id.recycleView)).getChildAt(1).performClick();
        Host.run(1500);
        assertEquals(NewMainActivity.class, Host.top().getClass());
        Host.top().findViewById(R.id.iv_music_download).performClick();
        runUntil(() -> saved("溪流·2").exists());
        Host.run(300);
        assertEquals(24044, saved("溪流·2").length());
        assertEquals("溪流·2", dao().loadAll().get(0).getMusic_name());
        ImageView icon = Host.top().findViewById(R.id.iv_music_download);
        assertEquals(R.mipmap.icon_yinyuebofang_xiazaifinish, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void progressRedrawsTheDownloadRow() throws Exception {
        signIn();
        // At this rate the row stays in the downloading state long enough to show a speed. The
        // pattern needs a non-zero first digit, so a 0 kB/s first redraw doesn't count. When done,
        // the row shows size and duration: 16044 bytes is 16.04 kB at 1000 bytes a kB.
        server.setAudioRate(2048);
        ((RecyclerView) openAlbum().getView().findViewById(R.id.recycleView)).getChildAt(0).findViewById(R.id.iv_download_state).performClick();
        RecyclerView rows = openDownloads();
        runUntil(() -> text(rows, 0, R.id.tv_download_state).matches("下载中 [1-9].* kB/s"));
        assertTrue(text(rows, 0, R.id.tv_download_progress).matches("[1-9].* kB/16.04 kB"));
        runUntil(() -> text(rows, 0, R.id.tv_download_state).equals("16.04 kB  00:02"));
    }

    @Test
    public void tapPausesAndTapResumesToTheServersBytes() throws Exception {
        signIn();
        server.setAudioRate(1024);
        ((RecyclerView) openAlbum().getView().findViewById(R.id.recycleView)).getChildAt(0).findViewById(R.id.iv_download_state).performClick();
        RecyclerView rows = openDownloads();
        // The row is tapped only once 4096 bytes are on disk, so the pause lands in the middle of
        // the file.
        runUntil(() -> tmp("溪流·1").length() >= 4096);
        rows.getChildAt(0).performClick();
        runUntil(() -> text(rows, 0, R.id.tv_download_state).equals("已暂停"));
        long paused = tmp("溪流·1").length();
        Host.run(2000);
        // The length must not change for 2 s after the paused label, so no write goes on after a
        // pause.
        assertEquals(paused, tmp("溪流·1").length());
        server.setAudioRate(0);
        rows.getChildAt(0).performClick();
        runUntil(() -> saved("溪流·1").exists());
        // The final compare shows that the resumed bytes start exactly where the paused file
        // ended.
        assertArrayEquals(served("tone_1.wav"), Files.readAllBytes(saved("溪流·1").toPath()));
    }

    @Test
    public void longPressDeletesRowFileAndTask() throws Exception {
        signIn();
        openAlbum().getView().findViewById(R.id.tv_download).performClick();
        runUntil(() -> saved("溪流·1").exists() && saved("溪流·2").exists());
        RecyclerView rows = openDownloads();
        // Long press and then the dialog's right button must remove all three together: the .mp3,
        // the DAO row and the adapter row.
        rows.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_right).performClick();
        Host.run(500);
        assertFalse(saved("溪流·1").exists());
        assertEquals("溪流·2", dao().loadAll().get(0).getMusic_name());
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void tapOnADownloadedRowPlaysMyDownloads() throws Exception {
        signIn();
        openAlbum().getView().findViewById(R.id.tv_download).performClick();
        runUntil(() -> saved("溪流·1").exists() && saved("溪流·2").exists());
        // Row 1 is a finished download. Tapping it plays the downloads list from position 1, with
        // the list titled 我的下载.
        openDownloads().getChildAt(1).performClick();
        Host.run(1500);
        assertEquals(NewMainActivity.class, Host.top().getClass());
        assertEquals("type_music", Host.top().getIntent().getStringExtra("intent_type"));
        assertEquals(1, SPEngine.getSPEngine().getCurrentMusicPositon());
        assertTrue(Host.texts(Host.top()).containsAll(java.util.Arrays.asList("我的下载", "溪流·2")));
    }

    @Test
    public void losingTheNetworkPausesDownloads() throws Exception {
        signIn();
        server.setAudioRate(1024);
        openAlbum().getView().findViewById(R.id.tv_download).performClick();
        runUntil(() -> tmp("溪流·1").length() >= 2048 && tmp("溪流·2").length() >= 2048);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending CONNECTIVITY_ACTION reaches whatever receiver
        // the app has registered. Both .tmp lengths are taken 1 s later, and they must not change
        // over the next 2 s.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(1000);
        long one = tmp("溪流·1").length(), two = tmp("溪流·2").length();
        Host.run(2000);
        assertEquals(one, tmp("溪流·1").length());
        assertEquals(two, tmp("溪流·2").length());
        RecyclerView rows = openDownloads();
        assertEquals("已暂停", text(rows, 0, R.id.tv_download_state));
        assertEquals("已暂停", text(rows, 1, R.id.tv_download_state));
    }
}
