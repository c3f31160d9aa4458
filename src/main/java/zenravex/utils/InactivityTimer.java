/*
 * Finishes the given activity after five idle minutes, counted on the main thread: onActivity and
 * onResume restart the countdown, while onPause and shutdown cancel it until the next restart.
 */
package zenravex.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after 5 minutes without activity while it is resumed.
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            public void run() {
                activity.finish();
            }
        };
    }

    public void onActivity() {
        // Removing first keeps a single pending finish, so each call pushes the deadline back.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
