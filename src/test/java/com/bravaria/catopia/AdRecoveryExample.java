/*
 * Drives CatopiaAdRecovery the way the game's scripts do, under Robolectric. It installs on a
 * set-up game activity and begins request 1 with a 60-second timeout. It then pauses the game
 * behind an AdActivity, idles the main looper for 181 seconds and prints didTimeout(1).
 */
package com.bravaria.catopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game engine's part, as its scripts call the class: run with
 * mvn -B test -Dtest=AdRecoveryExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdRecoveryExample {
    @Test
    public void run() {
        // Sends Android log output to standard output, so log lines appear next to the printed
        // result.
        ShadowLog.stream = System.out;
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        CatopiaAdRecovery.install(game.get());
        CatopiaAdRecovery.begin(1, 60_000);
        shadowOf(Looper.getMainLooper()).idle();

        game.pause();
        Robolectric.buildActivity(AdActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));

        System.out.println("didTimeout(1) = " + CatopiaAdRecovery.didTimeout(1));
    }
}
