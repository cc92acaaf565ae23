/*
 * Checks CatopiaAdRecovery's timing under Robolectric's main looper. Each test installs on a fresh
 * game activity, begins a numbered request and pauses the game behind an AdActivity. It then moves
 * the clock forward with idleSeconds and asserts whether the ad is finishing and what didTimeout
 * reports. Timeouts under 180 seconds are expected to act as 180 seconds, and only time with the
 * ad in front counts.
 */
package com.bravaria.catopia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatopiaAdRecoveryTest {
    private ActivityController<Activity> game;
    private ActivityController<AdActivity> ad;

    @Before
    public void installOnThisTestsApplication() throws Exception {
        // Robolectric keeps the static instance between tests, still registered with the last
        // test's application: drop it so that install takes this test's.
        Field instance = CatopiaAdRecovery.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(Activity.class).setup();
        CatopiaAdRecovery.install(game.get());
        // Runs the tasks posted during install and setup, so each test starts with an empty queue.
        idleSeconds(0);
    }

    @Test
    public void closesTheAdLeftInFrontAfterTheFloor() {
        // 5 000 ms is below the floor, so the ad must survive 179 s and be finishing by 181 s.
        CatopiaAdRecovery.begin(7, 5_000);
        showAd();
        idleSeconds(179);
        assertFalse(ad.get().isFinishing());
        idleSeconds(2);
        assertTrue(ad.get().isFinishing());
        assertTrue(CatopiaAdRecovery.didTimeout(7));
        // didTimeout answers per request id, and an id that was never begun reports false.
        assertFalse(CatopiaAdRecovery.didTimeout(8));
    }

    @Test
    public void endStopsOnlyItsOwnRequest() {
        CatopiaAdRecovery.begin(1, 0);
        showAd();
        idleSeconds(10);
        // Ending the active request cancels its timer, so 310 s in all still leaves the ad open.
        CatopiaAdRecovery.end(1);
        idleSeconds(300);
        assertFalse(ad.get().isFinishing());
        assertFalse(CatopiaAdRecovery.didTimeout(1));

        CatopiaAdRecovery.begin(2, 0);
        // Ending the stale id 1 must leave request 2's timer running.
        CatopiaAdRecovery.end(1);
        idleSeconds(181);
        assertTrue(ad.get().isFinishing());
        assertTrue(CatopiaAdRecovery.didTimeout(2));
    }

    @Test
    public void timeWithTheAdHiddenIsNotCounted() {
        CatopiaAdRecovery.begin(3, 0);
        showAd();
        idleSeconds(100);
        ad.pause();
        game.resume();
        idleSeconds(200);
        game.pause();
        ad.resume();
        idleSeconds(78);
        // Only the 100 s and 78 s with the ad in front count: 178 s stays under the 180 s floor,
        // and 3 more seconds reach 181.
        assertFalse(ad.get().isFinishing());
        idleSeconds(3);
        assertTrue(ad.get().isFinishing());
        assertTrue(CatopiaAdRecovery.didTimeout(3));
    }

    @Test
    public void timeoutAboveTheFloorIsUsedAsGiven() {
        // 300 000 ms is above the floor, so 298 s keeps the ad and 301 s finishes it.
        CatopiaAdRecovery.begin(4, 300_000);
        showAd();
        idleSeconds(298);
        assertFalse(ad.get().isFinishing());
        idleSeconds(3);
        assertTrue(ad.get().isFinishing());
    }

    private void showAd() {
        // Runs already-due tasks while the game is still resumed, before the ad takes the front.
        idleSeconds(0);
        game.pause();
        ad = Robolectric.buildActivity(AdActivity.class).setup();
    }

    private static void idleSeconds(long seconds) {
        // Advances the virtual clock and runs each delayed task as its time passes; zero seconds
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
