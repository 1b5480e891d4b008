/*
 * Exercises the home screen's banner and album list, and the album detail shown in fl_container.
 * That covers its collect and play-all, the payment and phone-binding gates of a paid album, and
 * WeChat pay through WXPayEntryActivity. HomeBase supplies logIn, home, openAlbum, text, drag and
 * collected, where collected gives the collected album ids as strings. For payment, askToPay
 * creates the bill, which sets the static WXPayEntryActivity.payment_id. server.markPaid records
 * that payment on the server, answer delivers WeChat's result code, and Recorder captures what the
 * app posts on EventBus.
 */
package com.quamevio.dair.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.dialog.ChooseDialog;
import com.quamevio.dair.dialog.PayWayChooseDialog;
import com.quamevio.dair.entity.EventEntity;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.home.HomeActivity;
import com.quamevio.dair.ui.login.InputPhoneActivity;
import com.quamevio.dair.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import host.Host;

/** Banner and album taps, the album detail with its gates, and WeChat pay. */
public class AlbumTest extends HomeBase {

    @Test
    public void bannerAndAlbumTapsOpenTheAlbumOrTheLink() throws Exception {
        logIn();
        HomeActivity home = home();
        // The pager's first child holds the banner pages. Banner 0 opens an album in place, and
        // banner 1 sends an ACTION_VIEW intent that Host.outside records.
        ViewGroup pages = (ViewGroup) ((ViewGroup) home.findViewById(R.id.mViewPager)).getChildAt(0);
        pages.getChildAt(0).findViewById(R.id.iv_img).performClick();
        Host.run(1500);
        assertEquals("细雨", text(home.findViewById(R.id.fl_container), R.id.tv_album_name));
        home.onBackPressed();
        Host.run(500);
        // After back, tv_album_name is no longer found, so the detail has been removed from
        // fl_container and is not just hidden.
        assertNull(home.findViewById(R.id.tv_album_name));

        openAlbum(home, 1);
        assertEquals("松风", text(home.findViewById(R.id.fl_container), R.id.tv_album_name));
        home.onBackPressed();
        Host.run(500);

        pages.getChildAt(1).findViewById(R.id.iv_img).performClick();
        Host.run(300);
        assertEquals(Intent.ACTION_VIEW, Host.outside().get(0).getAction());
        assertEquals(server.baseUrl() + "media/notice.html", Host.outside().get(0).getDataString());
    }

    @Test
    public void anAlbumShowsItsTracksCollectsAndPlaysAll() throws Exception {
        logIn();
        HomeActivity home = home();
        openAlbum(home, 0);
        View detail = home.findViewById(R.id.fl_container);
        assertTrue(Host.texts(home).containsAll(Arrays.asList("溪流", "共2首", "溪流的声音，2首。", "溪流·1", "00:02", "溪流·2", "00:03")));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_album_price).getVisibility());
        View title = detail.findViewById(R.id.tv_title);
        // The title starts fully transparent and fades in once the track list scrolls up.
        assertEquals(0f, title.getAlpha(), 0f);
        drag(detail.findViewById(R.id.recycleView), -300);
        Host.run(300);
        assertTrue(title.getAlpha() > 0f);

        // The collect button toggles: the first tap adds album 101 on the server, and the second
        // removes it again.
        detail.findViewById(R.id.tv_collect).performClick();
        Host.run(1000);
        assertEquals(Arrays.asList("101"), collected());
        detail.findViewById(R.id.tv_collect).performClick();
        Host.run(1000);
        assertTrue(collected().isEmpty());

        detail.findViewById(R.id.iv_album_play_all).performClick();
        // getNextStartedActivity reads the start intent Robolectric recorded, so the player is
        // never really created. Play-all also stores the album JSON and position 0 in SPEngine.
        Intent play = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("type_music", play.getStringExtra("intent_type"));
        assertEquals("TYPE_ALBUM", play.getStringExtra("album_type"));
        assertTrue(SPEngine.getSPEngine().getAlbumDetailEntity().contains("\"album_id\":\"101\""));
        assertEquals(0, SPEngine.getSPEngine().getCurrentMusicPositon());
    }

    @Test
    public void anAlbumOpensWithNothingPlayedYetOrWhileTheAppIsAway() throws Exception {
        logIn();
        HomeActivity home = home();
        // With no album detail stored, the album must still open normally.
        SPEngine.getSPEngine().setAlbumDetailEntity(null);
        openAlbum(home, 0);
        assertEquals("溪流", text(home.findViewById(R.id.fl_container), R.id.tv_album_name));
        home.onBackPressed();
        Host.run(500);

        // the album tapped, then another screen comes up before its detail
        RecyclerView albums = home.findViewById(R.id.musicRecycleView);
        // The list is scrolled first so that a view holder exists for position 1. Another screen
        // is then started before the detail comes up. After it finishes, home must show 松风 and
        // nothing may have crashed.
        albums.scrollToPosition(1);
        Host.run(200);
        albums.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity away = Host.start(new Intent(Host.app(), CollectActivity.class));
        Host.run(1500);
        away.finish();
        Host.run(500);
        assertEquals(home, Host.top());
        assertEquals("松风", text(home.findViewById(R.id.fl_container), R.id.tv_album_name));
        assertEquals(Arrays.asList(), Host.crashes());
    }

    @Test
    public void aLoginOnTheWayBackLetsTheAlbumPlay() throws Exception {
        HomeActivity home = home();
        openAlbum(home, 0);
        // Play-all without a login opens another screen. After logIn, finishing that top screen
        // returns to home, and play-all now starts the player.
        home.findViewById(R.id.iv_album_play_all).performClick();
        Host.run(500);
        logIn();
        Host.top().finish();
        Host.run(500);
        assertEquals(home, Host.top());
        home.findViewById(R.id.iv_album_play_all).performClick();
        assertEquals(NewMainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidAlbumAsksForPaymentBeyondItsTrialTrackAndABoundPhoneFirst() throws Exception {
        logIn();
        HomeActivity home = home();
        openAlbum(home, 2);
        View detail = home.findViewById(R.id.fl_container);
        assertEquals("¥5.90", text(detail, R.id.tv_album_price));
        assertEquals("可试听1首 / 共4首", text(detail, R.id.tv_album_song_num));
        RecyclerView tracks = detail.findViewById(R.id.recycleView);
        // Album 2's play-all, collect, download and its second track are all past the trial. Each
        // shows the pay dialog, and tapping v_empty closes it, so no activity starts. Track 0 is
        // the trial track and plays.
        for (View gated : new View[]{detail.findViewById(R.id.iv_album_play_all), detail.findViewById(R.id.tv_collect),
                detail.findViewById(R.id.tv_download), tracks.getChildAt(1)}) {
            gated.performClick();
            Dialog pay = ShadowDialog.getLatestDialog();
            assertTrue(pay instanceof PayWayChooseDialog && pay.isShowing());
            pay.findViewById(R.id.v_empty).performClick();
        }
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        tracks.getChildAt(0).performClick();
        assertEquals(NewMainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        SPEngine.getSPEngine().getUserInfo().setPhone("");
        detail.findViewById(R.id.iv_album_play_all).performClick();
        // The phone-binding check runs before play-all here. Its right button opens
        // InputPhoneActivity with intent_type 1.
        Dialog bind = ShadowDialog.getLatestDialog();
        assertTrue(bind instanceof ChooseDialog);
        bind.findViewById(R.id.btn_choose_right).performClick();
        Intent input = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(InputPhoneActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(1, input.getIntExtra("intent_type", 0));
    }

    @Test
    public void payingByWeChatUnlocksTheAlbumAndGoesOnWithTheCollect() throws Exception {
        logIn();
        HomeActivity home = home();
        View detail = askToPay(home);
        assertEquals("¥5.90", text(detail, R.id.tv_album_price));
        // Once the server has the payment, answer 0 unlocks the album and completes the collect
        // that raised the pay dialog, so album 103 ends up collected.
        assertTrue(server.markPaid(WXPayEntryActivity.payment_id));
        answer(0);
        assertEquals("已购买", text(detail, R.id.tv_album_price));
        assertEquals("共4首", text(detail, R.id.tv_album_song_num));
        assertEquals(Arrays.asList("103"), collected());
    }

    @Test
    public void weChatsAnswerIsReportedAsFailedOrCancelledUnlessTheServerHasThePayment() throws Exception {
        logIn();
        HomeActivity home = home();
        View detail = askToPay(home);
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        answer(-2);
        answer(-1);
        answer(0);
        answer(-3);
        // Each answer posts at most one code: -2 gives 2, -1 gives 1, 0 with no payment on the
        // server gives 2, and -3 posts nothing. The price and the collections stay unchanged.
        assertEquals(Arrays.<Object>asList(2, 1, 2), recorder.codes);
        assertEquals("¥5.90", text(detail, R.id.tv_album_price));
        assertTrue(collected().isEmpty());
    }

    /** Opens the paid album 细雨, taps collect and pays by WeChat: a bill is made, WeChat (absent here) gets the request. */
    private View askToPay(HomeActivity home) {
        // payment_id is cleared first, so the later assertNotNull proves that this pay request set
        // it.
        WXPayEntryActivity.payment_id = null;
        openAlbum(home, 2);
        View detail = home.findViewById(R.id.fl_container);
        detail.findViewById(R.id.tv_collect).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.iv_wx_pay).performClick();
        Host.run(1500);
        assertFalse(pay.isShowing());
        assertNotNull(WXPayEntryActivity.payment_id);
        return detail;
    }

    /** WeChat's answer to the pay request: it opens the app's WXPayEntryActivity with this code. */
    private static void answer(int errCode) {
        // The entry activity is started, and then onResp is called on it directly, as WeChat would
        // do. Host.run gives any server check started by the answer time to finish.
        WXPayEntryActivity entry = (WXPayEntryActivity) Host.start(new Intent(Host.app(), WXPayEntryActivity.class));
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        Host.run(1500);
    }

    /**
     * Recorder and onEvent are public because greenrobot EventBus finds onEvent methods by
     * reflection. The recorder keeps only the values of "action_wx_pay" events, in the order they
     * arrive.
     */
    public static class Recorder {
        final List<Object> codes = new ArrayList<>();

        public void onEvent(EventEntity event) {
            if ("action_wx_pay".equals(event.key)) {
                codes.add(event.value);
            }
        }
    }
}
