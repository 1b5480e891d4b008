/*
 * Helpers shared by the home-screen tests, built on AppTest's server and three-argument call.
 * logIn has to run before anything that needs a token: the two-argument call sends the token logIn
 * stores, and collected goes through that call. home and openAlbum start or tap screens through
 * Host and then advance time with Host.run. idle instead advances the main looper in 50 ms steps
 * with real sleeps, so server replies can arrive without the started screens being followed. drag
 * and withText work on any view; the tests use them to pull refresh layouts and to find dialog
 * text.
 */
package com.quamevio.dair.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quamevio.dair.AppTest;
import com.quamevio.dair.MyApplication;
import com.quamevio.dair.R;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.home.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;

/** What the home tests share: a user registered on the server and stored as the login screen stores it, and the home screen. */
abstract class HomeBase extends AppTest {

    protected static final String PHONE = "13800000000";

    /** Registers PHONE on the server (code/get, code/verify, register/phone) and stores the login as InputPwdActivity does. */
    protected void logIn() throws Exception {
        // The three requests feed each other in order: the code asked for here is read back
        // through server.codeFor, and code/verify's sign goes into register/phone.
        call(server.javaBaseUrl() + "code/get?type=reg&phone=" + PHONE, null);
        String sign = call(server.javaBaseUrl() + "code/verify",
                "{\"phone\":\"" + PHONE + "\",\"code\":\"" + server.codeFor(PHONE) + "\"}").getAsJsonObject().get("sign").getAsString();
        JsonObject login = call(server.javaBaseUrl() + "register/phone",
                "{\"phone\":\"" + PHONE + "\",\"password\":\"secret1\",\"sign\":\"" + sign + "\"}").getAsJsonObject();
        // The stored user is filled from the register reply field by field and marked logged in;
        // the token set here is what every later call sends.
        SPEngine.UserInfo user = SPEngine.getSPEngine().getUserInfo();
        user.setAccess_token(login.get("access_token").getAsString());
        user.setAvatar_address(login.get("avatar_address").getAsString());
        user.setNick_name(login.get("nick_name").getAsString());
        user.setUser_id(login.get("user_id").getAsString());
        user.setPhone(login.get("phone_number").getAsString());
        user.setLogin(true);
        MyApplication.appContext.setDatabase();
    }

    /** The album ids the server holds as collected by the logged-in user, latest first. */
    protected List<String> collected() throws Exception {
        List<String> ids = new ArrayList<>();
        // Asks for one page of up to 100 albums, enough for the twelve the tests collect.
        for (JsonElement album : call(server.airBaseUrl() + "collect_list?page=1&count=100", null).getAsJsonArray()) {
            ids.add(album.getAsJsonObject().get("album_id").getAsString());
        }
        return ids;
    }

    /** A request as the logged-in user; its res_data. */
    protected JsonElement call(String url, String body) throws Exception {
        // Adds the stored token to AppTest's call and returns only the reply's res_data; Gson's
        // get gives null if the reply has none.
        return call(url, body, SPEngine.getSPEngine().getUserInfo().getAccess_token()).get("res_data");
    }

    /** Opens the home screen as the scan screen's "go to main" does and lets its first requests come back. */
    protected HomeActivity home() {
        Host.start(new Intent(Host.app(), HomeActivity.class));
        // 2000 ms lets the home screen's first requests answer before the caller reads its lists.
        Host.run(2000);
        return (HomeActivity) Host.top();
    }

    /** Taps the album card at this position of the home list and lets its detail come. */
    protected static void openAlbum(HomeActivity home, int position) {
        RecyclerView albums = home.findViewById(R.id.musicRecycleView);
        // Scrolling first lays the row out, since findViewHolderForAdapterPosition returns null
        // for a position that is not laid out.
        albums.scrollToPosition(position);
        Host.run(200);
        albums.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run(1500);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the main looper and the network run without following the screens the app starts. */
    protected static void idle(long millis) throws InterruptedException {
        // For millis = 1000 this makes 20 steps, each 50 ms of looper time plus 50 ms of real time
        // for the server's replies.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A finger dragged vertically by dy pixels across the middle of the view, then let go. */
    protected static void drag(View v, float dy) {
        // All events share start time t; move i comes at t + 10·i ms, dy·i/10 pixels along, so dy
        // = -400 moves 40 px per step and lifts the finger 400 px up at t + 110.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The first view under root, in layout order, that shows this text. */
    protected static View withText(View root, String text) {
        // Depth-first: a view is checked before its children, and children in index order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
