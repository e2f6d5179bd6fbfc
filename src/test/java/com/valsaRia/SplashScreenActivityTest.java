/*
 * Robolectric tests of the launch screen, which records the phone's Android API level in
 * CONFIG.MOBILE_INFO and starts LoginActivity after a one-second delay. Time moves only when the
 * tests idle the main looper for a set duration, so the delay can be checked on both sides of its
 * boundary. The second test checks that the login screen is started exactly once, even when the
 * splash is left or recreated within that second.
 */
package com.valsaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.CONFIG;
import com.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void theLauncherRecordsThePhoneAndOpensTheLoginScreenAfterASecond() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // API_VERSION must already equal the running SDK level when setup ends.
        assertEquals(Build.VERSION.SDK_INT, CONFIG.MOBILE_INFO.API_VERSION);

        // 900 ms falls short of the second, so nothing has started yet; the next 100 ms reaches
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The screens the app started since the last call. */
    private static List<String> started() {
        // Reads from the application's shadow rather than one activity's, so starts from both an
        // old and a recreated splash are counted. Each call drains the queue.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void leavingOrTurningThePhoneWithinTheSecondOpensTheLoginScreenOnce() {
        // The user leaves within the second: no login screen pops up; back on the splash, it opens.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The splash is stopped after 500 ms, and two more seconds pass with nothing started while
        // it is stopped.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, started().size());
        // Back in the foreground, one further second leads to exactly one login start.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(LoginActivity.class.getName()), started());

        // The phone is turned within the second: one login screen, a second after the new splash.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // recreate replaces the instance halfway through the delay. Two seconds later the list
        // holds a single login, so the first instance's timer adds no second start.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(LoginActivity.class.getName()), started());
    }
}
