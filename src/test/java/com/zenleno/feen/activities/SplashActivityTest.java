/*
 * Checks when SplashActivity hands over to MainActivity: after its wait when online, after the
 * user skips the no-internet dialog, and on coming back from the home screen. The activity's
 * private "mainThread" is read by reflection so a test can wait for it to end before checking that
 * nothing more was started. printScreen dumps the visible text of the opened main screen to
 * standard output.
 */
package com.zenleno.feen.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends FeenTestBase {

    @Test
    public void onlineOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-slot array lets the polling lambda keep the intent it found.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        printScreen(main.getWindow().getDecorView(), "");
    }

    @Test
    public void offlineSkipOpensMainActivity() {
        // A null active network makes the splash take its no-internet path.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_no_internet), shadowOf(offline).getTitle().toString());
        // The negative button is the skip, and it starts MainActivity at once.
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After destroying, the wait thread is allowed to end; it must not start MainActivity a
        // second time after the skip already did.
        controller.pause().stop().destroy();
        Thread wait = ReflectionHelpers.getField(splash, "mainThread");
        waitFor(() -> !wait.isAlive());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeDuringSplashThenBackOpensMainActivity() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Stopping during the wait makes the thread end without starting anything; restart and
        // resume then start MainActivity straight away.
        controller.pause().stop();
        Thread wait = ReflectionHelpers.getField(splash, "mainThread");
        waitFor(() -> !wait.isAlive());
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.restart().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the screen shows, for the README's start command. */
    static void printScreen(View view, String indent) {
        // A hidden view hides its whole subtree. Only TextViews with text are printed, indented
        // one extra space per level of depth.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printScreen(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
