/*
 * Drives the collections screen against the server. It logs in, has the server collect twelve
 * albums, opens the screen from the home screen's music button and finds the list inside the
 * CollectFragment. It then checks paging, un-collecting and re-collecting as seen in the server's
 * own list, the download dialog, the start of playback, and a failed tap. Each result is read
 * after letting the host run for a while, so the waits after each tap keep the steps in order.
 */
package com.quamevio.dair.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.collect.CollectActivity;
import com.quamevio.dair.ui.collect.CollectFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** The collections screen. */
public class CollectTest extends HomeBase {

    @Test
    public void collectionsPageByTenUncollectDownloadAndPlay() throws Exception {
        logIn();
        // Ids 101 to 112 give twelve albums: one full page of ten plus a short page of two, which
        // the counts 10 and 12 below rely on.
        for (int id = 101; id <= 112; id++) {
            call(server.airBaseUrl() + "add_album_collect?album_id=" + id, null);
        }
        home().findViewById(R.id.iv_music).performClick();
        Host.run(1500);
        CollectActivity screen = (CollectActivity) Host.top();
        RecyclerView list = null;
        // The list is in the fragment's view, so it is looked up through the fragment manager; if
        // several CollectFragments were present, the last one found would be used.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CollectFragment) {
                list = fragment.getView().findViewById(R.id.recycleView);
            }
        }
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling far past the end loads the next page: the 10 shown plus the 2 left make 12.
        list.scrollBy(0, 100000);
        Host.run(1000);
        assertEquals(12, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        Host.run(300);

        // Position 0 is album 112, the last one collected, because the list is latest first; the
        // stored detail checked below must name the same id.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("晨露", text(first, R.id.tv_album_name));
        first.findViewById(R.id.tv_collect).performClick();
        Host.run(1000);
        assertFalse(collected().contains("112"));
        // The first tap un-collects and this second tap collects again, with the row looked up
        // anew rather than reusing first.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_collect).performClick();
        Host.run(1000);
        assertTrue(collected().contains("112"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_download).performClick();
        Host.run(1000);
        // The confirmation is found by its text anywhere in the latest dialog's window.
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已添加到下载列表"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // idle rather than Host.run, so the activity the tap starts stays queued and
        // getNextStartedActivity can read its intent.
        idle(1000);
        Intent play = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("TYPE_ALBUM", play.getStringExtra("album_type"));
        assertTrue(SPEngine.getSPEngine().getAlbumDetailEntity().contains("\"album_id\":\"112\""));

        // the network gone, a collect tap fails: the list stays
        server.stop();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_collect).performClick();
        idle(1000);
        assertFalse(screen.findViewById(R.id.tv_page_error).isShown());
        assertEquals(12, list.getAdapter().getItemCount());
    }
}
