/*
 * Helpers the control tests call in sequence. home brings up HomeActivity with a saved device,
 * already added to Devices, connected. tap and tapRow press views and let the app run, drag and
 * setDial feed raw touch events, and the pager helpers turn and read the music screen's pages.
 * Each helper waits through Host.run, so the next call sees the state the app has settled into,
 * and most helpers read Host.top(), the screen on top at that moment.
 */
package com.quamevio.dair.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quamevio.dair.AppTest;
import com.quamevio.dair.R;
import com.quamevio.dair.activity.NewMainActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.home.HomeActivity;

import device.Devices;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** What a person does around NewMainActivity: the home screen with the saved device connected, taps, drags, swipes. */
abstract class ControlBase extends AppTest {

    /**
     * The phone number logInWithACollectedAlbum signs in with.
     */
    static final String PHONE = "13800000007";

    /** HomeActivity, with the saved device (added to Devices before) connected by the app's own reconnect. */
    static Activity home(String deviceName) {
        SPEngine.getSPEngine().setCurrentConnectionDevice(deviceName);
        Devices.setAdapterEnabled(true);
        Devices.start();
        // As the system does at the start: the network state, which starts the app's device polling.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.start(new Intent(Host.app(), HomeActivity.class));
        // 3 s covers the reconnect HomeActivity starts. No sign-in is set, because the launcher is
        // skipped.
        Host.run(3000);
        return Host.top();
    }

    /** Taps a view of the screen on top and lets the app run. */
    static Activity tap(int id) {
        Host.top().findViewById(id).performClick();
        Host.run(1500);
        // The top screen is returned after the wait, so a tap that opens a screen hands that
        // screen back.
        return Host.top();
    }

    /** The home screen's lamp button; until the lamp reports on, the screen's sync may show the idle panel for a second. */
    static Activity openLamp() {
        tap(R.id.iv_kaideng);
        Host.run(2000);
        return Host.top();
    }

    static void tapRow(RecyclerView list, int position) {
        // The row must be laid out: findViewHolderForAdapterPosition gives null for a row that is
        // not on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run(1500);
    }

    static void tapScene(int position) {
        tapRow(Host.top().findViewById(R.id.recycleview), position);
    }

    static boolean shown(int id) {
        return Host.top().findViewById(id).isShown();
    }

    /** A finger put down at (x0, y), moved to (x1, y) and lifted. */
    static void drag(View view, float x0, float x1, float y) {
        drag(view, x0, x1, y, 0);
    }

    /** A finger put down at (x0, y), moved to (x1, y), held there for holdMs and lifted. */
    static void drag(View view, float x0, float x1, float y, long holdMs) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves 25 ms apart and evenly spaced: from x0 = 0 to x1 = 100 they land at 25,
            // 50, 75 and 100.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 25 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        Host.run(holdMs);
        now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y, 0));
        Host.run(500);
    }

    /** Puts a finger on a dial at the given minute (0..59, clockwise from the top) and lifts it. */
    static void setDial(View dial, int minute) {
        // The dial as the screen shows it: drawn before a finger can find it.
        drawn(dial);
        double angle = Math.toRadians(minute * 6);
        float r = Math.min(dial.getWidth(), dial.getHeight()) / 3f;
        // The angle is 6 degrees a minute, at a third of the smaller side from the centre. On a
        // 300 × 300 dial, minute 15 gives 90° and r = 100, so the touch lands at (250, 150).
        float x = (float) (dial.getWidth() / 2 + r * Math.sin(angle));
        float y = (float) (dial.getHeight() / 2 - r * Math.cos(angle));
        // x0 equals x1, so the drag is a press and release on one point.
        drag(dial, x, x, y);
    }

    /** Opens the play list's dialog and turns it to the collections page; the dialog's pager. */
    static ViewPager openCollections() {
        tap(R.id.iv_music_list);
        ViewPager lists = ShadowDialog.getLatestDialog().findViewById(R.id.bottomVp);
        shownPage(lists).findViewById(R.id.tv_collection).performClick();
        Host.run(1000);
        return lists;
    }

    /** The page a pager shows. */
    static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge sits at currentItem times the pager
            // width: for page 2 of a 1080-wide pager, that is 2160. The result is null if no such
            // child is laid out.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    static void swipeToNext(ViewPager pager) {
        pager.beginFakeDrag();
        // Two steps of 0.4 width drag the page 0.8 of its width to the left, past its middle, so
        // endFakeDrag settles on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.4f);
        pager.fakeDragBy(-pager.getWidth() * 0.4f);
        pager.endFakeDrag();
        Host.run(1000);
        // Two frames drawn: the last step of the settling scroll, then its end.
        drawn(pager.getRootView());
        drawn(pager.getRootView());
        Host.run(500);
    }

    /** Draws a view as the display does; a scroll (as a pager's settling) moves on when drawn. */
    static void drawn(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static String title(ViewPager pager) {
        return ((TextView) shownPage(pager).findViewById(R.id.tv_music_name)).getText().toString();
    }

    /** A user registered on the server, logged in as the login screens store it, with album 102 collected. */
    void logInWithACollectedAlbum() throws Exception {
        // signIn is an argument, so it runs before the collect request is sent.
        call(server.airBaseUrl() + "add_album_collect?album_id=102", null, signIn(PHONE, "secret1"));
    }

    /** Logged in with album 102 collected, the D.Air connected, the music screen opened from home. */
    NewMainActivity musicWithACollectedAlbum() throws Exception {
        logInWithACollectedAlbum();
        // The login comes first; the D.Air is added before home, which needs it in range to
        // reconnect.
        Devices.addDAir("D.Air", "AA:BB:CC:DD:EE:01");
        home("D.Air");
        return (NewMainActivity) tap(R.id.iv_kaimusic);
    }
}
