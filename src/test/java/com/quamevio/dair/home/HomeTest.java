/*
 * Tests the home screen against the server and the Bluetooth adapter from device.Devices. It
 * covers the start through the launcher and the scan screen's go-to-main button, paged album
 * loading with pull-up and pull-down, and the timing of the scan for a saved device. It also
 * covers the expired-token path to login and a forced update dialog. Most tests open home through
 * HomeBase.home, which waits for the first requests. Host.run advances the app's time, so every
 * count and timeout checked here is read after an explicit wait.
 */
package com.quamevio.dair.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.ChooseDialog;
import com.quamevio.dair.dialog.MessageDialog;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Devices;
import host.Host;

/** The home screen, its album pages, the expired login and the update check. */
public class HomeTest extends HomeBase {

    @Test
    public void homeShowsBannerScenesAndTheFirstScenesAlbumsAndBackTwiceExits() throws Exception {
        logIn();
        // Marking the current guide version as seen keeps the guide away, so the screen on top
        // after the launcher holds tv_goMain.
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        Devices.setAdapterEnabled(true);
        Host.startLauncher();
        Host.run(2000);
        Host.top().findViewById(R.id.tv_goMain).performClick();
        Host.run(2000);
        HomeActivity home = (HomeActivity) Host.top();

        // The banner's ViewPager is the first child of the mViewPager view, not that view itself;
        // it has 2 pages.
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.mViewPager)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        RecyclerView scenes = home.findViewById(R.id.mRecyclerView);
        assertEquals(4, scenes.getAdapter().getItemCount());
        TextView first = scenes.getChildAt(0).findViewById(R.id.tv_lump);
        assertEquals("助眠", first.getText().toString());
        // The first of the 4 scenes is selected on opening, shown by its selected text colour, and
        // the album list holds its first page of ten.
        assertEquals(ContextCompat.getColor(home, R.color.views_lump_text_selected), first.getCurrentTextColor());
        assertEquals(10, ((RecyclerView) home.findViewById(R.id.musicRecycleView)).getAdapter().getItemCount());
        assertTrue(SPEngine.getSPEngine().getAlbumDetailEntity().contains("\"album_id\":\"101\""));
        assertTrue(Host.texts(home).contains("设备尚未连接"));
        // Neither a MessageDialog nor a ChooseDialog may have been shown on this start.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MessageDialog || dialog instanceof ChooseDialog);
        }

        // The first back only shows the toast; a second back right after it closes home, leaving
        // no activity on top.
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        Host.run(300);
        assertNull(Host.top());
    }

    @Test
    public void albumsComeInPagesOfTenUntilAShortPage() throws Exception {
        HomeActivity home = home();
        RecyclerView albums = home.findViewById(R.id.musicRecycleView);
        View refresh = home.findViewById(R.id.mSimpleRefreshLayout);
        // The no-more footer is found once and kept, so its visibility can be checked after each
        // load.
        View noMore = withText(refresh, "没有更多了");
        assertEquals(10, albums.getAdapter().getItemCount());

        albums.scrollBy(0, 100000);
        // A pull up at the bottom loads page two, 2 albums, so 10 + 2 = 12 and the footer shows;
        // the next pull up adds nothing.
        drag(refresh, -400);
        Host.run(1000);
        assertEquals(12, albums.getAdapter().getItemCount());
        assertTrue(noMore.isShown());
        albums.scrollBy(0, 100000);
        drag(refresh, -400);
        Host.run(1000);
        assertEquals(12, albums.getAdapter().getItemCount());

        albums.scrollBy(0, -100000);
        // A pull down at the top reloads page one alone: back to 10, footer hidden.
        drag(refresh, 400);
        Host.run(1000);
        assertEquals(10, albums.getAdapter().getItemCount());
        assertFalse(noMore.isShown());

        // Another scene: the list may be scrolled while its albums are on their way.
        ((RecyclerView) home.findViewById(R.id.mRecyclerView)).getChildAt(1).performClick();
        // The scroll happens before Host.run, while the second scene's albums are still on their
        // way; afterwards the list must hold exactly its 3.
        albums.scrollBy(0, 100);
        Host.run(1000);
        assertEquals(3, albums.getAdapter().getItemCount());
    }

    @Test
    public void theSavedDevicesScanEndsAfterEightSecondsOrWhenHomeIsLeft() throws Exception {
        Devices.setAdapterEnabled(true);
        // With a saved device, home starts one scan for it as soon as it opens.
        SPEngine.getSPEngine().setCurrentConnectionDevice("D.Air");
        home();
        assertEquals(1, shadowOf(Devices.adapter()).getLeScanCallbacks().size());
        // Another screen over home stops the scan at once; once it finishes, home starts scanning
        // again within 500 ms, and 8000 ms later that scan has ended.
        Host.start(new Intent(Host.app(), LoginActivity.class)).finish();
        assertTrue(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
        Host.run(500);
        assertEquals(1, shadowOf(Devices.adapter()).getLeScanCallbacks().size());
        Host.run(8000);
        assertTrue(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void anExpiredLoginClearsTheUserAndOpensLogin() throws Exception {
        logIn();
        // A token the server did not issue: the album tap ends on the login screen, home is
        // destroyed and the stored user is cleared, phone included.
        SPEngine.getSPEngine().getUserInfo().setAccess_token("expired");
        HomeActivity home = home();
        openAlbum(home, 0);
        assertEquals(LoginActivity.class, Host.top().getClass());
        assertTrue(home.isDestroyed());
        assertFalse(SPEngine.getSPEngine().getUserInfo().isLogin());
        assertEquals("", SPEngine.getSPEngine().getUserInfo().getPhone());
    }

    @Test
    public void aForcedUpdateStaysUntilItsButtonOpensTheDownload() {
        // The server offers 1.0.1 as a forced update; the dialog cannot be cancelled, and its
        // button opens the notice page outside the app.
        server.release("1.0.1", true);
        home();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof MessageDialog && update.isShowing());
        assertFalse(shadowOf(update).isCancelable());
        update.findViewById(R.id.btn_close).performClick();
        Host.run(300);
        // Host.outside holds the intents that left the app; the first must be an ACTION_VIEW of
        // the server's notice page.
        Intent download = Host.outside().get(0);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "media/notice.html", download.getDataString());
    }
}
