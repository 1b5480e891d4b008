/*
 * Starts the launcher from different saved states and checks where it ends up: the guide video on
 * a first run, login once the guide version is saved, no activity after back, and a toast with no
 * activity when Bluetooth LE is missing.
 */
package com.quamevio.dair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.quamevio.dair.activity.VideoGuideActivity;
import com.quamevio.dair.data.SPEngine;
import com.quamevio.dair.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** The launcher's routing. */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsTheGuideVideo() {
        // Nothing is saved beforehand, since AppTest gave SPEngine a fresh object, so no guide
        // version is stored.
        Host.startLauncher();
        Host.run(1500);
        assertEquals(VideoGuideActivity.class, Host.top().getClass());
    }

    @Test
    public void guideSeenAndLoggedOutGoesToLogin() {
        // Storing the app's current guideVersion is what marks the guide as seen.
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        Host.startLauncher();
        Host.run(1500);
        assertEquals(LoginActivity.class, Host.top().getClass());
    }

    /** Back on the screen the launcher routed to leaves the app, not a launch screen that keeps it. */
    @Test
    public void backOnLoginLeavesTheApp() {
        SPEngine.getSPEngine().setGuideVersion(MyApplication.appContext.guideVersion);
        Host.startLauncher();
        Host.run(1500);
        Host.top().onBackPressed();
        Host.run(500);
        assertNull(Host.top());
    }

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        // The feature is switched off before the launcher starts, so the check at launch finds it
        // missing.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Host.startLauncher();
        Host.run(1500);
        assertEquals(Host.app().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(Host.top());
    }
}
