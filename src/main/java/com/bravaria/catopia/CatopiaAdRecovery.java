/*
 * Finishes an ad activity that stays in front too long for the current ad request, so the game
 * regains control. install registers one lifecycle listener, begin arms a once-per-second watchdog
 * for a request id, end disarms it, and didTimeout tells callers whether that request was cut
 * short. Only time the ad activity was actually resumed is counted, summed across pause and
 * resume. State changes are posted to the main handler, so they run in order with the lifecycle
 * callbacks; didTimeout reads the volatile fields directly from any thread.
 */
package com.bravaria.catopia;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class CatopiaAdRecovery implements Application.ActivityLifecycleCallbacks {
    /**
     * Every change to the instance's fields is posted here, so it runs on the same thread as the
     * lifecycle callbacks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile CatopiaAdRecovery instance;

    private WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Id of the armed request; 0 means none is armed and the watchdog stops.
     */
    private int request;
    private volatile int timedOutRequest;
    private long timeoutMs;
    private long visibleMs;
    /**
     * Realtime of the ad's last resume while armed, or 0 when time is not being counted.
     */
    private long resumedAt;
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (request == 0) {
                return;
            }
            Activity a = foreground.get();
            // Example: 150000 ms banked before a pause plus 30000 ms since the latest resume gives
            // 180000, which meets the minimum timeout.
            long elapsed = visibleMs + (
                resumedAt != 0 ? SystemClock.elapsedRealtime() - resumedAt : 0);
            if (isAd(a) && !a.isFinishing() && elapsed >= timeoutMs) {
                // Recorded before request is cleared, so didTimeout still matches after end no
                // longer can.
                timedOutRequest = request;
                request = 0;
                Log.w("CatopiaAdRecovery", "AdActivity terminal timeout; returning to game");
                a.finish();
            } else {
                // Ad not in front or still under the limit: check again in one second.
                MAIN.postDelayed(this, 1_000);
            }
        }
    };

    public static void install(final Activity activity) {
        MAIN.post(() -> {
            if (instance != null) {
                return;
            }
            instance = new CatopiaAdRecovery();
            activity.getApplication().registerActivityLifecycleCallbacks(instance);
        });
    }

    public static void begin(final int requestId, final long timeout) {
        MAIN.post(() -> {
            if (instance == null)  {
                return;
            }
            instance.request = requestId;
            instance.timedOutRequest = 0;
            // Enforces a 180000 ms floor: a timeout of 60000 becomes 180000, while 300000 stays as
            // given.
            instance.timeoutMs = Math.max(180_000, timeout);
            instance.visibleMs = 0;
            // If the ad is already resumed, start counting now, because no resume callback will
            // come for it.
            instance.resumedAt = isAd(instance.foreground.get())
                ? SystemClock.elapsedRealtime()
                : 0;
            // Removing first keeps a repeated begin from running two watchdog loops.
            MAIN.removeCallbacks(instance.watchdog);
            MAIN.postDelayed(instance.watchdog, 1_000);
        });
    }

    public static boolean didTimeout(int requestId) {
        return instance != null
            && requestId != 0
            && instance.timedOutRequest == requestId;
    }

    public static void end(final int requestId) {
        MAIN.post(() -> {
            // An end for an older request id is ignored.
            if (instance == null || instance.request != requestId) {
                return;
            }
            instance.request = 0;
            MAIN.removeCallbacks(instance.watchdog);
        });
    }

    private static boolean isAd(Activity activity) {
        return activity != null
            && activity.getClass().getName().equals("com.google.android.gms.ads.AdActivity");
    }

    @Override
    public void onActivityResumed(Activity a) {
        foreground = new WeakReference<>(a);
        resumedAt = request != 0 && isAd(a) ? SystemClock.elapsedRealtime() : 0;
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Pauses of activities other than the tracked one are ignored.
        if (foreground.get() != a) {
            return;
        }
        if (resumedAt != 0) {
            visibleMs += SystemClock.elapsedRealtime() - resumedAt;
        }
        resumedAt = 0;
        foreground.clear();
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (foreground.get() != a) {
            return;
        }
        foreground.clear();
        resumedAt = 0;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {}

    @Override
    public void onActivityStarted(Activity a) {}

    @Override
    public void onActivityStopped(Activity a) {}

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
